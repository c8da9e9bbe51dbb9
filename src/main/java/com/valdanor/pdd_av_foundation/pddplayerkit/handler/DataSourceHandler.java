/*
 * Turns a playback DataSource's URI into a CoreDataSource the core player can open, and decides
 * whether pre-decoding should be used. Asset file URIs become a stream source and other file URIs
 * become a path. Content and other URIs are opened through the ContentResolver as a duplicated
 * descriptor, and fall back to a path built from the URI string when opening is refused or fails.
 * The ringtone settings URI is first resolved to the actual default ringtone.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.webkit.URLUtil;

import com.media.tronplayer.source.CoreDataSource;
import com.media.tronplayer.source.StreamDataSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.DataSource;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

public class DataSourceHandler extends BaseHandler {

    /**
     * Both experiment flags are read once at construction into final fields, so a later flag
     * change only affects handlers built afterwards.
     */
    private final boolean preDecoderSwitch;
    private final boolean preDecoderEnabled;

    public DataSourceHandler(PlayerController player) {
        super(player);
        this.preDecoderSwitch = InnerPlayerGreyUtil.isABWithMemCache("ab_switch_live_pre_decoder_key_696", false);
        this.preDecoderEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_live_pre_decoder_696", true);
    }

    private CoreDataSource resolveSource(Context context, Uri uri) throws IOException {
        String uriString;
        if (URLUtil.isHttpsUrl(uri.toString()) || URLUtil.isHttpUrl(uri.toString())) {
            uriString = uri.toString();
            uri = Uri.parse(uriString);
        }
        final String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            if (uri.getPath() != null && uri.getPath().startsWith("/android_asset/")) {
                // Strips the 15-character prefix "/android_asset/", so "/android_asset/intro.mp4"
                // gives the asset path "intro.mp4".
                String assetPath = uri.getPath().substring(15);
                PlayerLogger.i("DataSourceHandler", tag, "use asset source: " + uri.getPath());
                StreamDataSource mediaDataSource = StreamDataSource.create(context, assetPath);
                // If the asset stream cannot be created, the URI falls through to the plain path
                // source below.
                if (mediaDataSource != null) {
                    CoreDataSource retSource = new CoreDataSource();
                    retSource.type = 1;
                    retSource.mediaDataSource = mediaDataSource;
                    return retSource;
                }
            }
            CoreDataSource retSource = new CoreDataSource();
            retSource.type = 2;
            retSource.path = uri.getPath();
            return retSource;

        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                && Settings.AUTHORITY.equals(uri.getAuthority())) {
            // 解析默认铃声
            uri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.getDefaultType(uri));
            if (uri == null) {
                throw new FileNotFoundException("Failed to resolve default ringtone");
            }
        }
        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Extract fd from uri.
            fd = resolver.openAssetFileDescriptor(uri, "r");
            // A null descriptor ends resolution with a null result and does not take the path
            // fallback.
            if (fd == null) {
                return null;
            }
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            return createFdSource(fileDescriptor);
        } catch (SecurityException e) {
            // fall back to the uri path below
        } catch (IOException e) {
            // fall back to the uri path below
        } finally {
            // Closing the original is fine on the duplicating path because createFdSource hands
            // out a detached duplicate, and the return value is computed before this runs; an
            // IOException from close propagates out of the method.
            if (fd != null) {
                fd.close();
            }
        }
        PlayerLogger.d("DataSourceHandler", tag, "Couldn't open file on client side, trying server side");


        // Reached only when opening threw a SecurityException or IOException, and the whole URI
        // string, not just its path, becomes the path.
        return createPathSource(uri.toString());
    }

    private CoreDataSource createFdSource(FileDescriptor fileDescriptor) throws IOException {
        // Before HONEYCOMB_MR1 the raw int is read by reflection from the FileDescriptor's
        // "descriptor" field, and a missing or inaccessible field is rethrown unchecked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            int fd = 0;
            try {
                Field declaredField = fileDescriptor.getClass().getDeclaredField("descriptor");
                declaredField.setAccessible(true);
                fd = declaredField.getInt(fileDescriptor);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            CoreDataSource retSource = new CoreDataSource();
            retSource.type = 3;
            retSource.fd = fd;
            return retSource;
        }

        // The duplicate's int is detached before try-with-resources closes the wrapper, so the
        // descriptor handed out stays open and is owned by the consumer.
        try (final ParcelFileDescriptor dup = ParcelFileDescriptor.dup(fileDescriptor)) {
            CoreDataSource retSource = new CoreDataSource();
            retSource.type = 3;
            retSource.fd = dup.detachFd();
            return retSource;
        }

    }

    private CoreDataSource createPathSource(String path) {
        CoreDataSource retSource = new CoreDataSource();
        retSource.type = 2;
        retSource.path = path;
        return retSource;
    }


    public CoreDataSource buildDataSource(DataSource dataSource) throws IOException {
        // A null DataSource yields null; otherwise the URI is resolved with the context supplied
        // by AVCommonShell.
        if (dataSource == null) return null;
        return resolveSource(AVCommonShell.getInstance().getContext(), dataSource.getUri());
    }

    public boolean shouldPreDecode(int mediaType, DataSource dataSource) {
        // Media type 1 reads its own flag on every call, defaulting to false; any other type
        // returns true unless the switch flag is on, in which case the enabled flag decides.
        if (mediaType == 1) {
            return InnerPlayerGreyUtil.isABWithMemCache("ab_enable_video_pre_decoder_5890", false);
        } else {
            if (!preDecoderSwitch) return true;
            return preDecoderEnabled;
        }
    }
}
