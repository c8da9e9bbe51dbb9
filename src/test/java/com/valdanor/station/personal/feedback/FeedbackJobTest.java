package com.valdanor.station.personal.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.personal.feedback.bean.FunctionChooseDialog;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.ConfigValues;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Feedback: opened by its route as a function's problem, the form refuses an empty text, then
 * takes the function chosen from the server's list and a photo taken with the phone's camera
 * (uploaded at once), and files the feedback under it with the photo's address; the day's log
 * file, holding what the app logged, is uploaded after it. The records list the station's
 * feedbacks and open one with the service's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7401", "13800000401", "s3cret", "Feedback Station", "ST401");
        function("scan_in", "扫码入库");
        function("hand_out", "出库");
    }

    private void function(String code, String desc) {
        JsonObject f = new JsonObject();
        f.addProperty("code", code);
        f.addProperty("desc", desc);
        server.table("feedback_functions").put(code, f);
    }

    private void signIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000401");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void filesFeedbackUnderTheChosenFunction() throws Exception {
        signIn();
        // uploads reach their hosts over https: the API host setting and the log upload hosts name
        // the stand-in's TLS listener
        String tls = server.startTls();
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + tls);
        ConfigValues.publish("xlog.xlog_report_host_config", "{\"xlogReportHost\":\"" + tls + "\",\"logUploadHost\":\"" + tls + "\"}");
        // the phone's part: a camera app, and the camera and storage granted
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        RouteNavigator.getInstance().navigateByUrl(RuntimeEnvironment.getApplication(), "feedback?feedback_type=1");
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        // nothing typed: refused on the screen, nothing filed
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.btn_submit).performClick();
        ApiBackend.await(() -> false, 500);
        assertTrue(server.table("feedbacks").isEmpty());

        ((EditText) activity.findViewById(R.id.et_content)).setText("扫码后没有声音");
        activity.findViewById(R.id.layout_function_name).performClick();
        ApiBackend.await(() -> dialog(activity) != null, 10000);
        DialogFragment dialog = dialog(activity);
        assertNotNull("the functions are offered", dialog);
        RecyclerView options = dialog.getView().findViewById(R.id.rv_options);
        ApiBackend.await(() -> options.getChildCount() == 2, 5000);
        Thread.sleep(600);
        options.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("扫码入库", ((TextView) activity.findViewById(R.id.tv_function_name)).getText().toString());

        // 上传凭证: the camera writes its picture where the app's file URI points, and answers
        RecyclerView photos = activity.findViewById(R.id.photo_recycler_view);
        photos.getChildAt(0).findViewById(R.id.feedback_camera_layout).performClick();
        Intent shot = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        byte[] picture = "a parcel's picture".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        Shadows.shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, new Intent());
        assertTrue("the photo was not uploaded", ApiBackend.awaitLog("上传成功", 30000));

        Thread.sleep(600);
        activity.findViewById(R.id.btn_submit).performClick();
        ApiBackend.await(() -> !server.table("feedbacks").isEmpty(), 10000);

        JsonObject filed = server.table("feedbacks").values().iterator().next();
        assertEquals("扫码后没有声音", filed.get("content").getAsString());
        assertEquals(1, filed.get("type").getAsInt());
        assertEquals("scan_in", filed.get("question_type").getAsString());
        assertEquals("7401", filed.get("uid").getAsString());
        String url = filed.getAsJsonArray("urls").get(0).getAsString();
        // the picture the camera wrote, as the uploader sends it (compressed)
        assertTrue(url, url.startsWith(server.baseUrl() + "/files/"));
        assertTrue(url, server.files().containsKey(url.substring((server.baseUrl() + "/files/").length())));

        // the day's log file goes up after the feedback, holding what the app logged
        ApiBackend.await(() -> !server.table("log_upload_reports").isEmpty(), 30000);
        assertEquals(server.requests().toString(), 1, server.table("log_upload_reports").size());
        JsonObject report = server.table("log_upload_reports").values().iterator().next();
        assertEquals(report.toString(), 0, report.get("code").getAsInt());
        String address = report.get("addr").getAsString();
        String log = new String(server.files().get(address.substring(address.indexOf("/files/") + "/files/".length())), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("上传成功"));
    }

    @Test
    public void recordsListTheFeedbacksAndOpenOneWithItsReply() throws InterruptedException {
        signIn();
        feedback(1, 2, "希望支持批量打印", null);
        JsonObject replied = feedback(2, 1, "扫码后没有声音", "scan_in");
        JsonObject reply = new JsonObject();
        reply.addProperty("title", "客服小王");
        reply.addProperty("content", "已修复，请升级");
        reply.addProperty("time", 1700000100000L);
        replied.add("reply", reply);

        RouteNavigator.getInstance().navigateByUrl(RuntimeEnvironment.getApplication(), "feedback_record");
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FeedbackRecord records = Robolectric.buildActivity(FeedbackRecord.class, intent).setup().visible().get();
        RecyclerView list = records.findViewById(R.id.rv_record_list);
        ApiBackend.await(() -> list.getChildCount() >= 2, 10000);
        // newest first: the replied one heads the list
        View first = list.getChildAt(0);
        assertEquals("已回复", ((TextView) first.findViewById(R.id.tv_complain_status)).getText().toString());
        assertEquals("已提交", ((TextView) list.getChildAt(1).findViewById(R.id.tv_complain_status)).getText().toString());

        first.performClick();
        Intent detailIntent = Shadows.shadowOf(records).getNextStartedActivity();
        assertEquals(FeedbackDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class, detailIntent).setup().get();
        TextView answer = detail.findViewById(R.id.tv_content);
        ApiBackend.await(() -> answer.getText().length() > 0, 10000);
        assertEquals("已修复，请升级", answer.getText().toString());
        assertEquals("问题描述：扫码后没有声音", ((TextView) detail.findViewById(R.id.tv_problem)).getText().toString());
        assertEquals("所属功能：scan_in", ((TextView) detail.findViewById(R.id.tv_function)).getText().toString());
    }

    @Test
    public void opensFromAnEntryWithoutExtras() throws InterruptedException {
        signIn();
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, plain).setup().get();
        assertEquals("意见反馈", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }

    private JsonObject feedback(int id, int type, String content, String function) {
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("uid", "7401");
        f.addProperty("type", type);
        f.addProperty("content", content);
        f.addProperty("question_type", function);
        f.addProperty("gmt_create", 1700000000000L + id);
        server.table("feedbacks").put(String.valueOf(id), f);
        return f;
    }

    private static DialogFragment dialog(FeedbackActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FunctionChooseDialog && f.getView() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
