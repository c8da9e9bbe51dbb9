package com.valdanor.station.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.login.activity.FindPwdActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * A forgotten password, reset without signing in (route "find_password"): the SMS code sent to the
 * mobile is checked, then the new password (typed twice, RSA-encrypted) replaces the old one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-420dpi")
public class FindPasswordJobTest {

    private static final String MOBILE = "13900000003";
    private StationServer server;
    private JsonObject account;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        account = new JsonObject();
        account.addProperty("uid", "7003");
        account.addProperty("mobile", MOBILE);
        account.addProperty("password", "old-pass-1");
        server.table("accounts").put(MOBILE, account);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The mark has room and its background, in the mark's state now, paints an opaque colour. */
    private static boolean markShows(View mark) {
        Drawable paint = mark.getBackground() == null ? null : mark.getBackground().getCurrent();
        int colour = paint instanceof ColorDrawable ? ((ColorDrawable) paint).getColor()
                : paint instanceof GradientDrawable && ((GradientDrawable) paint).getColor() != null
                ? ((GradientDrawable) paint).getColor().getColorForState(mark.getDrawableState(), 0) : 0;
        return mark.getWidth() > 0 && mark.getHeight() > 0 && Color.alpha(colour) == 255;
    }

    @Test
    public void codeThenNewPasswordReplacesIt() throws InterruptedException {
        FindPwdActivity activity = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        // before any code is sent, 获取验证码 shows its word and has room for a finger in a phone's window
        TextView sendCode = activity.findViewById(R.id.btn_send_code);
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        assertEquals("获取验证码", sendCode.getText().toString());
        assertTrue("获取验证码 has no width", sendCode.getWidth() > 0);
        ((EditText) activity.findViewById(R.id.et_mobile_name)).setText(MOBILE);
        activity.findViewById(R.id.btn_send_code).performClick();
        await(() -> server.table("verify_codes").containsKey(MOBILE));
        String code = server.table("verify_codes").get(MOBILE).get("code").getAsString();

        ((EditText) activity.findViewById(R.id.et_sms_code)).setText(code);
        activity.findViewById(R.id.tv_btn_next).performClick();
        View passwordStep = activity.findViewById(R.id.ll_password_step);
        await(() -> passwordStep.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, passwordStep.getVisibility());
        // the current step's tab reads apart from the other one, and its mark shows under it alone
        TextView firstTab = activity.findViewById(R.id.tv_first_tab);
        TextView secondTab = activity.findViewById(R.id.tv_second_tab);
        assertNotEquals("设置密码 reads as 验证手机号 does", firstTab.getCurrentTextColor(), secondTab.getCurrentTextColor());
        assertTrue("no mark under 设置密码", markShows(activity.findViewById(R.id.tv_second_tab_indicator)));
        assertFalse("a mark under 验证手机号", markShows(activity.findViewById(R.id.tv_first_tab_indicator)));

        ((EditText) activity.findViewById(R.id.p_et_password)).setText("new-pass-2");
        ((EditText) activity.findViewById(R.id.et_confirm_password)).setText("new-pass-2");
        activity.findViewById(R.id.tv_btn_submit_password).performClick();
        await(activity::isFinishing);

        assertEquals("new-pass-2", account.get("password").getAsString());
    }
}
