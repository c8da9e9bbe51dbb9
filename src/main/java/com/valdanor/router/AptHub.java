/*
 * Holds the router's static lookup tables: a route table from route type strings to fully
 * qualified class names, interceptor tables keyed by target, and a pair of type-to-url and
 * url-to-type tables. All tables are static and created by their field initializers, and the
 * static block then fills the route table once, when the class is first initialized. Every map
 * read and write here goes through the NullSafeOps helpers instead of calling the Map methods
 * directly. Most tables are package-private, so other classes in this package can read them
 * directly, while the two url tables are reached only through the public getters. Registration
 * helpers keep first-written values and append interceptors in call order.
 */
package com.valdanor.router;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AptHub {

    /**
     * Declared as a plain Map but built as a TypeNodeMap, which getSiblingsRouteType depends on by
     * casting back to TypeNodeMap; building this field as any other Map type would make that cast
     * throw ClassCastException. Keys are route types and values are class names held as strings;
     * 512 is only the initial capacity.
     */
    static final Map<String, String> routeTable = new TypeNodeMap(512);
    static final Map<String, String> interceptorTable = new HashMap<>(16);
    static final Map<String, RouteInterceptor> interceptorInstances = new HashMap<>();
    /**
     * A LinkedHashMap, so targets are iterated in the order they were first given an interceptor;
     * each value is the list built by addTargetInterceptor.
     */
    static final Map<String, List<String>> targetInterceptorsTable = new LinkedHashMap<>(256);
    /**
     * Type-to-url and url-to-type directions are kept in separate maps and filled together by
     * putTypeAndUrl, but each direction keeps its own first-written entry, so the two maps need
     * not mirror each other.
     */
    private static final Map<String, String> sTypeUrlTable = new HashMap<>(512);
    private static final Map<String, String> sUrlTypeTable = new HashMap<>(512);

    /**
     * Looks up the target's list, creating and storing an empty LinkedList on the first call for
     * that target, then appends the interceptor type. Duplicates are not filtered and order is
     * kept: calling it for target "login" with "a", then "b", then "a" leaves the list ["a", "b",
     * "a"].
     */
    private static void addTargetInterceptor(String target, String interceptorType) {
        Map<String, List<String>> interceptors = targetInterceptorsTable;
        // The cast is unchecked; it holds because the only lists this method stores are
        // LinkedList<String>.
        List<String> interceptorList = (List<String>) NullSafeOps.safeMapGet(interceptors, target);
        if (interceptorList == null) {
            // The new list is assigned in the same expression that stores it, so the add below
            // appends to the very list now held in the map.
            NullSafeOps.safeMapPut(interceptors, target, (interceptorList = new LinkedList<>()));
        }
        interceptorList.add(interceptorType);
    }

    /**
     * Checks only the type-to-url table, not the route table, so a type registered in initRouter
     * but never given a url through putTypeAndUrl reports false here.
     */
    public static boolean containsType(String type) {
        return sTypeUrlTable.containsKey(type);
    }

    /**
     * Reverse lookup by url; the result is whatever type was stored first for that url by
     * putTypeAndUrl, which may be an empty string when the type was empty at registration.
     */
    public static String getRouterType(String url) {
        return (String) NullSafeOps.safeMapGet(sUrlTypeTable, url);
    }

    /**
     * Forward lookup by type into the type-to-url table only; the route table is not consulted.
     */
    public static String getRouterUrl(String type) {
        return (String) NullSafeOps.safeMapGet(sTypeUrlTable, type);
    }

    /**
     * Delegates to TypeNodeMap, which is why routeTable must stay constructed as that class; what
     * counts as a sibling is decided entirely by TypeNodeMap.getTypeNode.
     */
    public static List<String> getSiblingsRouteType(String type) {
        return ((TypeNodeMap) routeTable).getTypeNode(type);
    }

    /**
     * Registers each route type with the class name it routes to. Several types are aliases for
     * one class, for example "rural_main_activity" and "station_main_activity" both map to the
     * same MainActivity, so a class name cannot be turned back into a single type from this table.
     * Keys are unique within this list, so no entry overwrites an earlier one.
     */
    private static void initRouter() {
        Map<String, String> apt = routeTable;
        NullSafeOps.safeMapPut(apt, "station_lego_page", "com.valdanor.pinduoduo.app_lego.v8.LegoV8ContainerActivity");
        NullSafeOps.safeMapPut(apt, "pdd_lego_v8_container", "com.valdanor.pinduoduo.app_lego.v8.LegoV8ContainerFragment");
        NullSafeOps.safeMapPut(apt, "rural_main_activity", "com.valdanor.station.MainActivity");
        NullSafeOps.safeMapPut(apt, "station_main_activity", "com.valdanor.station.MainActivity");
        NullSafeOps.safeMapPut(apt, "custom_camera", "com.valdanor.station.biztools.camera.CustomCameraActivity");
        NullSafeOps.safeMapPut(apt, "multi_action_page", "com.valdanor.station.communicated.MultiActionActivity");
        NullSafeOps.safeMapPut(apt, "station_communicated", "com.valdanor.station.communicated.NeedContactActivity");
        NullSafeOps.safeMapPut(apt, "arr_send_push_fail", "com.valdanor.station.fail.SendOrReplenishFail");
        NullSafeOps.safeMapPut(apt, "station_inventory", "com.valdanor.station.inventory.InventoryActivity");
        // This entry and the next two route three distinct types to the same PackagesListActivity
        // class name.
        NullSafeOps.safeMapPut(apt, "station_inventory_packages", "com.valdanor.station.inventory.packages.PackagesListActivity");
        NullSafeOps.safeMapPut(apt, "polling_inventory", "com.valdanor.station.inventory.packages.PackagesListActivity");
        NullSafeOps.safeMapPut(apt, "station_shelf_package_list", "com.valdanor.station.inventory.packages.PackagesListActivity");
        NullSafeOps.safeMapPut(apt, "find_password", "com.valdanor.station.login.activity.FindPwdActivity");
        NullSafeOps.safeMapPut(apt, "login", "com.valdanor.station.login.activity.LoginActivity");
        NullSafeOps.safeMapPut(apt, "manage_account", "com.valdanor.station.login.activity.ManageAccountActivity");
        NullSafeOps.safeMapPut(apt, "switch_account", "com.valdanor.station.login.activity.SwitchAccountActivity");
        NullSafeOps.safeMapPut(apt, "station_move_repo", "com.valdanor.station.move.StationMoveActivity");
        NullSafeOps.safeMapPut(apt, "jump_process_page", "com.valdanor.station.msg.JumpProcessPageActivity");
        NullSafeOps.safeMapPut(apt, "new_message_list", "com.valdanor.station.msg.MessageAnnouncementActivity");
        NullSafeOps.safeMapPut(apt, "message_list", "com.valdanor.station.msg.MsgMainActivity");
        NullSafeOps.safeMapPut(apt, "station_msg_main", "com.valdanor.station.msg.MsgMainActivity");
        NullSafeOps.safeMapPut(apt, "message_detail", "com.valdanor.station.msg.detail.MessageDetailActivity");
        NullSafeOps.safeMapPut(apt, "station_multi_packages", "com.valdanor.station.multi_packages.MultiPackagesActivity");
        NullSafeOps.safeMapPut(apt, "account_management", "com.valdanor.station.personal.AccountManagement");
        NullSafeOps.safeMapPut(apt, "edit_password", "com.valdanor.station.personal.EditPasswordActivity");
        NullSafeOps.safeMapPut(apt, "modify_password", "com.valdanor.station.personal.ModifyPasswordActivity");
        NullSafeOps.safeMapPut(apt, "personal_setting", "com.valdanor.station.personal.SettingActivity");
        NullSafeOps.safeMapPut(apt, "setting", "com.valdanor.station.personal.SettingActivity");
        NullSafeOps.safeMapPut(apt, "station_setting", "com.valdanor.station.personal.StationSetting");
        NullSafeOps.safeMapPut(apt, "video_play", "com.valdanor.station.personal.VideoViewActivity");
        NullSafeOps.safeMapPut(apt, "work_order_reply", "com.valdanor.station.personal.WorkOrderActivity");
        NullSafeOps.safeMapPut(apt, "work_order_management", "com.valdanor.station.personal.WorkOrderManagement");
        NullSafeOps.safeMapPut(apt, "official_chat", "com.valdanor.station.personal.chat.OfficialChatActivity");
        NullSafeOps.safeMapPut(apt, "feedback", "com.valdanor.station.personal.feedback.FeedbackActivity");
        NullSafeOps.safeMapPut(apt, "feedback_activity", "com.valdanor.station.personal.feedback.FeedbackActivity");
        NullSafeOps.safeMapPut(apt, "feedback_detail", "com.valdanor.station.personal.feedback.FeedbackDetailActivity");
        NullSafeOps.safeMapPut(apt, "feedback_record", "com.valdanor.station.personal.feedback.FeedbackRecord");
        NullSafeOps.safeMapPut(apt, "feedback_submit_activity", "com.valdanor.station.personal.feedback.FeedbackSubmitActivity");
        NullSafeOps.safeMapPut(apt, "photo_browser", "com.valdanor.station.personal.feedback.PhotoBrowserActivity");
        NullSafeOps.safeMapPut(apt, "monitor_player", "com.valdanor.station.personal.monitor.MonitorPlayerActivity");
        NullSafeOps.safeMapPut(apt, "net_check_activity", "com.valdanor.station.personal.netcheck.NetCheckActivity");
        NullSafeOps.safeMapPut(apt, "out_return_page", "com.valdanor.station.pop_repo.OutReturnActivity");
        NullSafeOps.safeMapPut(apt, "out_return_dialog_page", "com.valdanor.station.pop_repo.OutReturnDialogActivity");
        NullSafeOps.safeMapPut(apt, "new_problem_detail", "com.valdanor.station.pop_repo.OutReturnOperateActivity");
        NullSafeOps.safeMapPut(apt, "out_stock_task", "com.valdanor.station.pop_repo.PopRepoActivity");
        NullSafeOps.safeMapPut(apt, "pop_repo_page", "com.valdanor.station.pop_repo.PopRepoActivity");
        NullSafeOps.safeMapPut(apt, "capture_pop_repo", "com.valdanor.station.pop_repo.PopRepoCaptureActivity");
        NullSafeOps.safeMapPut(apt, "printer_manager", "com.valdanor.station.printer.PrinterManagerActivity");
        NullSafeOps.safeMapPut(apt, "printer_template", "com.valdanor.station.printer.PrinterSettingActivity");
        NullSafeOps.safeMapPut(apt, "village_in_stock", "com.valdanor.station.push_repo.LegoVillagePushRepoActivity");
        NullSafeOps.safeMapPut(apt, "scan_ocr_phone", "com.valdanor.station.push_repo.PhoneScanActivity");
        NullSafeOps.safeMapPut(apt, "print_rural_code", "com.valdanor.station.push_repo.PrintRuralCodeActivity");
        NullSafeOps.safeMapPut(apt, "print_rural_code_setting", "com.valdanor.station.push_repo.PrintRuralCodeSettingActivity");
        NullSafeOps.safeMapPut(apt, "in_stock", "com.valdanor.station.push_repo.PushRepoActivity");
        NullSafeOps.safeMapPut(apt, "station_push_repo", "com.valdanor.station.push_repo.PushRepoActivity");
        NullSafeOps.safeMapPut(apt, "batch_in_stock", "com.valdanor.station.push_repo.batch.PushRepoBatchActivity");
        NullSafeOps.safeMapPut(apt, "batch_push_repo", "com.valdanor.station.push_repo.batch.PushRepoBatchActivity");
        // "delivery_manager" and "receive_manager" share one class name; anything that needs to
        // tell them apart must do so from the route type, not the class.
        NullSafeOps.safeMapPut(apt, "delivery_manager", "com.valdanor.station.rural.delivery_management.ManagementPackageListPage");
        NullSafeOps.safeMapPut(apt, "receive_manager", "com.valdanor.station.rural.delivery_management.ManagementPackageListPage");
        NullSafeOps.safeMapPut(apt, "rural_packet_detail", "com.valdanor.station.rural.foundation.UiComponent.Detail.RuralPacketDetailActivity");
        NullSafeOps.safeMapPut(apt, "rural_pic_detail", "com.valdanor.station.rural.foundation.UiComponent.image.RuralImageReviewActivity");
        NullSafeOps.safeMapPut(apt, "picture_select", "com.valdanor.station.rural.foundation.picture_select.PictureSelectActivity");
        NullSafeOps.safeMapPut(apt, "xn_home", "com.valdanor.station.rural.home.RuralHomeFragment");
        NullSafeOps.safeMapPut(apt, "xn_personal", "com.valdanor.station.rural.home.personal.RuralPersonalFragment");
        NullSafeOps.safeMapPut(apt, "rural_search_page", "com.valdanor.station.rural.home.search.RuralSearchActivity");
        NullSafeOps.safeMapPut(apt, "rural_search_pure_page", "com.valdanor.station.rural.home.search.pure.RuralPureSearchActivity");
        NullSafeOps.safeMapPut(apt, "rural_track_delay", "com.valdanor.station.rural.pkgs.DelayReturnActivity");
        NullSafeOps.safeMapPut(apt, "reject_package_page", "com.valdanor.station.rural.pkgs.RejectPackageActivity");
        NullSafeOps.safeMapPut(apt, "abnormal_package_page", "com.valdanor.station.rural.pkgs.abnormal.AbnormalPackageActivity");
        NullSafeOps.safeMapPut(apt, "rural_scan_capture", "com.valdanor.station.rural_scan_component.activity.RuralPicScanActivity");
        NullSafeOps.safeMapPut(apt, "rural_scan_page", "com.valdanor.station.rural_scan_component.activity.RuralScanActivity");
        NullSafeOps.safeMapPut(apt, "rural_scan_delivery", "com.valdanor.station.rural_scan_component.delivery.ScanDeliveryActivity");
        NullSafeOps.safeMapPut(apt, "rural_allocate_inbounds", "com.valdanor.station.rural_scan_component.distribution.RuralDistributionInActivity");
        NullSafeOps.safeMapPut(apt, "rural_allocate_outbounds", "com.valdanor.station.rural_scan_component.distribution.RuralDistributionOutActivity");
        NullSafeOps.safeMapPut(apt, "rural_inv_scan_page", "com.valdanor.station.rural_scan_component.inventory.RuralInvSearchScanActivity");
        NullSafeOps.safeMapPut(apt, "rural_inventory_check", "com.valdanor.station.rural_scan_component.inventory.RuralInventoryCheckActivity");
        NullSafeOps.safeMapPut(apt, "rural_inventory_details", "com.valdanor.station.rural_scan_component.inventory.RuralInventoryDetailsActivity");
        NullSafeOps.safeMapPut(apt, "rural_inventory_shelf", "com.valdanor.station.rural_scan_component.inventory.RuralInventoryShelfActivity");
        NullSafeOps.safeMapPut(apt, "rural_move_repo", "com.valdanor.station.rural_scan_component.move.RuralMoveRepoActivity");
        NullSafeOps.safeMapPut(apt, "rural_pop_sign", "com.valdanor.station.rural_scan_component.pop.PopSignActivity");
        NullSafeOps.safeMapPut(apt, "rejection_pop_page", "com.valdanor.station.rural_scan_component.rejection.RejectionPopActivity");
        NullSafeOps.safeMapPut(apt, "rural_edit_pop", "com.valdanor.station.rural_scan_component.rejection.RuralPopEditActivity");
        NullSafeOps.safeMapPut(apt, "rural_scan_in", "com.valdanor.station.rural_scan_component.scanIn.RuralScanInActivity");
        NullSafeOps.safeMapPut(apt, "rural_take_task", "com.valdanor.station.rural_scan_component.take.RuralTakeTaskActivity");
        NullSafeOps.safeMapPut(apt, "light_bind_page", "com.valdanor.station.scan_component.activity.LightBindActivity");
        NullSafeOps.safeMapPut(apt, "aio_machine_login", "com.valdanor.station.scan_component.activity.LoginConfirmActivity");
        NullSafeOps.safeMapPut(apt, "login_confirm", "com.valdanor.station.scan_component.activity.LoginConfirmActivity");
        NullSafeOps.safeMapPut(apt, "pda_scan_capture", "com.valdanor.station.scan_component.activity.PdaScanActivity");
        NullSafeOps.safeMapPut(apt, "scan_capture", "com.valdanor.station.scan_component.activity.PicScanActivity");
        NullSafeOps.safeMapPut(apt, "signer_list_page", "com.valdanor.station.scan_component.activity.SignerListActivity");
        NullSafeOps.safeMapPut(apt, "super_scan_page", "com.valdanor.station.scan_component.activity.SuperScanActivity");
        NullSafeOps.safeMapPut(apt, "id_card_scan", "com.valdanor.station.scan_component.identifyOcr.CardCameraActivity");
        NullSafeOps.safeMapPut(apt, "light_input", "com.valdanor.station.scan_component.light.LightInputActivity");
        NullSafeOps.safeMapPut(apt, "light_bind", "com.valdanor.station.scan_component.light.LightManageActivity");
        NullSafeOps.safeMapPut(apt, "auth_page", "com.valdanor.station.send.AuthActivity");
        NullSafeOps.safeMapPut(apt, "send_package", "com.valdanor.station.send.SendMainFragment");
        NullSafeOps.safeMapPut(apt, "send_search", "com.valdanor.station.send.SendSearchAcitvity");
        NullSafeOps.safeMapPut(apt, "unpack_check", "com.valdanor.station.send.UnpackCheckActivity");
        NullSafeOps.safeMapPut(apt, "delivery_to_home", "com.valdanor.station.send_home.SendHomeMainActivity");
        NullSafeOps.safeMapPut(apt, "batch_sign_images", "com.valdanor.station.send_home.batch_sign.BatchImagesActivity");
        NullSafeOps.safeMapPut(apt, "batch_sign_pic", "com.valdanor.station.send_home.batch_sign.BatchSignImageReviewActivity");
        NullSafeOps.safeMapPut(apt, "batch_sign_upload", "com.valdanor.station.send_home.batch_sign.BatchSignUploadActivity");
        NullSafeOps.safeMapPut(apt, "batch_sign_home", "com.valdanor.station.send_home.batch_sign.SendBatchSignActivity");
        NullSafeOps.safeMapPut(apt, "intelligent_connect", "com.valdanor.station.send_home.intelligent.IntelligentConnectActivity");
        NullSafeOps.safeMapPut(apt, "batch_pic_detail", "com.valdanor.station.station_package_common.detail.BatchImageReviewActivity");
        NullSafeOps.safeMapPut(apt, "pic_detail", "com.valdanor.station.station_package_common.detail.ImageReviewActivity");
        NullSafeOps.safeMapPut(apt, "packet_detail", "com.valdanor.station.station_package_common.detail.PacketDetailActivity");
        NullSafeOps.safeMapPut(apt, "package_edit", "com.valdanor.station.station_package_common.detail.PacketEditActivity");
        NullSafeOps.safeMapPut(apt, "packet_edit", "com.valdanor.station.station_package_common.detail.PacketEditActivity");
        NullSafeOps.safeMapPut(apt, "notification_management", "com.valdanor.station.station_packet.NoticePacketManagerActivity");
        NullSafeOps.safeMapPut(apt, "home_search_page", "com.valdanor.station.station_search.SearchActivity");
        NullSafeOps.safeMapPut(apt, "photo_choose_activity", "com.valdanor.station.web.PhotoChooseActivity");
        NullSafeOps.safeMapPut(apt, "station_web", "com.valdanor.station.web.WebActivity");
        // Last entry; a new route goes in as one more safeMapPut line in this method, with a type
        // not already used above, since a repeated key would replace the earlier class name.
        NullSafeOps.safeMapPut(apt, "station_web_fragment", "com.valdanor.station.web.WebFragment");
    }

    static {
        // Runs once when the class is initialized. It relies on the field initializers above
        // having already run, since they appear earlier in the source; if this block were moved
        // above the routeTable declaration, initRouter would see a null map.
        initRouter();
    }

    /**
     * Writes each direction only when its key is non-empty and not yet mapped, so the first
     * registration wins per key. Example: putTypeAndUrl("a", "u1") then putTypeAndUrl("a", "u2")
     * leaves type "a" mapped to "u1", yet adds "u2" mapped back to "a". With an empty type and url
     * "u", only "u" is stored, mapping to that empty type.
     */
    private static void putTypeAndUrl(String type, String url) {
        if (!TextUtils.isEmpty(type)) {
            // A null lookup result is taken to mean the type is absent, so a type already stored
            // with a null url can still be overwritten by a later call.
            if (NullSafeOps.safeMapGet(sTypeUrlTable, type) == null) {
                NullSafeOps.safeMapPut(sTypeUrlTable, type, url);
            }
        }
        if (!TextUtils.isEmpty(url)) {
            if (NullSafeOps.safeMapGet(sUrlTypeTable, url) == null) {
                NullSafeOps.safeMapPut(sUrlTypeTable, url, type);
            }
        }
    }

}
