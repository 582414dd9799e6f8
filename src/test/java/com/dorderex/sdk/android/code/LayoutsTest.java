/*
 * Inflates every listed SDK layout through the application context and checks each named view: it
 * is present, it is an instance of the listed type, and where one is given, its direct parent has
 * the listed type. Extra entries in a row check a group's exact child count and the id of each
 * child in order. Entry strings are parsed in the test loop, and type names are resolved through
 * TYPES by simple class name. After the loop, a few specific checks cover the animated drawables,
 * a hint and a child view that code reaches by cast.
 */
package com.dorderex.sdk.android.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.widget.CenterRadioButton;
import com.dorderex.sdk.android.code.widget.ChallengeUserMsgView;
import com.dorderex.sdk.android.code.widget.CircleImageView;
import com.dorderex.sdk.android.code.widget.ResizeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Every layout inflates through the app's context, and every id the code looks up in it is there
 * in the type the code casts it to. "id Type&lt;Parent" also checks the parent type the code relies
 * on, and "group=a,b" the order of the children the code reaches by index.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Prefixes shared by many rows, each built on the one before: BODY, then TITLED adding the
     * title, then ACTIVITY adding a RelativeLayout close button, while DIALOG adds close and help
     * as plain Views. Each prefix ends in ", " so that appended entries continue the same list.
     */
    private static final String BODY = "layout_dialog_body RelativeLayout<RelativeLayout, ";
    private static final String TITLED = BODY + "tv_title TextView, ";
    private static final String ACTIVITY = TITLED + "ibtn_close RelativeLayout, ";
    private static final String DIALOG = TITLED + "ibtn_close View, ibtn_help View, ";

    /**
     * Each row holds the layout name without its "dorderex_sdk_" prefix, a comma list of "id Type"
     * or "id Type<Parent" entries, and optional "group=child,child" specs. A row of DIALOG alone
     * ends in an empty entry, and the custom toast row only checks that the layout inflates. Ids
     * listed twice, such as ibtn_help as View from DIALOG and again as ImageButton, are checked
     * under both types.
     */
    private static final String[][] LAYOUTS = {
        {"activity_home", ACTIVITY + "tv_version TextView, view_pager ViewPager, rg_table_bar RadioGroup,"
                + " rb_home RadioButton, rb_email RadioButton, rb_recommend RadioButton, rb_mine RadioButton,"
                + " background View, view_bubble View, tv_bubble View, touch View",
                "rg_table_bar=rb_home,rb_email,rb_recommend,rb_mine"},
        {"activity_login_registered", ACTIVITY + "iv_avatar CircleImageView, tv_error TextView,"
                + " et_user_name EditText<RelativeLayout, et_password EditText<RelativeLayout,"
                + " et_confirm_password EditText<RelativeLayout, iv_user_name_tip ImageView<RelativeLayout,"
                + " iv_password_tip ImageView, iv_confirm_password_tip ImageView, btn_login Button, btn_registered Button,"
                + " tv_tip TextView, layout_confirm_password View<RelativeLayout, layout_provision View,"
                + " cb_agreed CheckBox, tv_accept View, tv_agreement View, layout_user_name View<RelativeLayout,"
                + " rl_user_name View<RelativeLayout, layout_password View<RelativeLayout, bar View"},
        {"activity_choose_avatar", ACTIVITY + "iv_avatar CircleImageView, btn_choose_avatar Button, btn_next_step Button"},
        {"activity_perfect_information", ACTIVITY + "ibtn_back RelativeLayout, iv_avatar CircleImageView<RelativeLayout,"
                + " et_user_name EditText, rg_sex RadioGroup<RelativeLayout, rb_man RadioButton, rb_woman RadioButton,"
                + " btn_complete Button, background View, rl_nickname View<RelativeLayout", "rg_sex=rb_man,rb_woman"},
        {"activity_webview", ACTIVITY + "webView WebView"},
        {"activity_lbs", ACTIVITY + "ibtn_back RelativeLayout, view_pager ViewPager, rg_table_bar RadioGroup,"
                + " rb_boss RadioButton, rb_near RadioButton, rb_shake RadioButton, ProgressBar ImageView,"
                + " background View, bar View", "rg_table_bar=rb_boss,rb_near,rb_shake"},
        {"view_home_page", "iv_user CircleImageView, tv_user_name TextView, tv_coin TextView, layout_boss View,"
                + " layout_near View, layout_shake View, btn_login Button, btn_registered Button, btn_community View,"
                + " layout_login View, iv_boss View, iv_near View, iv_shake View"},
        {"view_message_page", "lv_message ListView<RelativeLayout"},
        {"view_message_page_items", "iv_avatar CircleImageView, iv_sex ImageView, tv_title TextView, tv_content TextView,"
                + " tv_time TextView, iv_point ImageView"},
        {"view_played", "listView ListView<RelativeLayout"},
        {"view_played_list_items", "iv_avatar CircleImageView, tv_user_name TextView, iv_sex ImageView,"
                + " tv_game_name TextView, iv_game_icon ImageView, line View"},
        {"view_recommend_list_items", "iv_game_icon ImageView, tv_game_name TextView, btn_go Button"},
        {"view_lbs_detail_dialog", "iv_avatar ImageView, tv_name TextView, tv_win TextView, iv_sex ImageView,"
                + " btn_challenge RelativeLayout, layout_games LinearLayout, ibtn_close ImageButton,"
                + " layout_dialog RelativeLayout<RelativeLayout, background View"},
        {"view_mine", "iv_avatar ImageView, et_nickname EditText, tv_username TextView, rg_sex RadioGroup,"
                + " rb_man RadioButton, layout_password View, btn_logout Button, btn_done Button, iv_sina ImageView,"
                + " tv_security View", "rg_sex=rb_man,rb_woman"},
        {"view_custom_toast", ""},
        {"view_near", "lv_near ListView<RelativeLayout, isv_played HorizontalScrollView,"
                + " container LinearLayout<HorizontalScrollView, btn_played_left ImageView, btn_played_right ImageView,"
                + " tv_nothing View"},
        {"view_near_played_items", "iv_user CircleImageView, tv_name TextView"},
        {"view_find_near_items", "iv_avatar CircleImageView, tv_user_name TextView, iv_sex ImageView, tv_distance TextView,"
                + " tv_game_name TextView, iv_game_icon ImageView, line View"},
        {"view_shake", "layout_user View, tv_no_user TextView, iv_game_icon ImageView, tv_game_desc TextView,"
                + " tv_receive TextView, btn_challenge RelativeLayout, tv_no_reward View, layout_shake View,"
                + " tv_shake TextView, layout_user_content View, iv_user ImageView, tv_user TextView, iv_sex ImageView,"
                + " tv_distance TextView, iv_cellphone View, iv_cellphone1 View, iv_cellphone2 View"},
        {"view_default_list_dialog", DIALOG + "parent ResizeView, ibtn_help ImageButton, listView ListView<ViewGroup,"
                + " tv_time TextView, tv_total TextView, layout_challenge_total View, btn_get_new_opponent Button,"
                + " layout_total View, tv_coin TextView, layout_last_week View, layout_text View, layout_footer View,"
                + " view_footer View, background View"},
        {"view_receive_dialog", BODY + "tv_get_reward TextView, tv_rank TextView, tv_credit TextView, layout_content View,"
                + " ibtn_close ImageButton, btn_award Button, background View"},
        {"view_rank_rule_dialog", DIALOG + "tv_rank TextView, tv_daily_reward TextView, tv_weekly_reward TextView,"
                + " tv_rank_desc TextView, tv_reward_credit TextView, tv_rank_rules_1 TextView,"
                + " tv_rank_rules_2 TextView, tv_rank_rules_3 TextView"},
        {"view_rank_list_items", "iv_rank ImageView, tv_rank TextView, iv_avatar CircleImageView, tv_user_name TextView,"
                + " iv_sex ImageView, tv_score TextView, btn_challenge Button, line View, layout_reward View,"
                + " tv_reward TextView"},
        {"view_challenge_list_items", "iv_avatar CircleImageView, tv_user_name TextView, iv_sex ImageView,"
                + " tv_state TextView, btn_check Button, line View"},
        {"view_challenge_message_detail_dialog", DIALOG + "btn_challenge Button, layout_my_msg ChallengeUserMsgView,"
                + " layout_target_msg ChallengeUserMsgView, iv_challenge_msg ImageView, tv_manifesto TextView,"
                + " tv_credit_desc TextView, tv_credit TextView, layout_credit View"},
        {"view_challenge_user_msg", "iv_avatar ImageView, tv_user_name TextView, iv_sex ImageView, tv_time TextView,"
                + " tv_score TextView"},
        {"view_challenge_rule_dialog", DIALOG},
        {"view_invite_challenge_dialog", DIALOG + "ibtn_help ImageButton, et_manifesto EditText, btn_challenge Button,"
                + " iv_avatar CircleImageView, tv_user_name TextView, iv_sex ImageView, tv_score TextView,"
                + " rg_credit RadioGroup, rb_use_credit CenterRadioButton<RadioGroup"},
        {"view_identity_verification_dialog", DIALOG + "tv_error TextView, et_name EditText, et_id EditText,"
                + " btn_verify Button"},
        {"view_login_dialog", "tv_title TextView, ibtn_close View, btn_confirm Button<LinearLayout, btn_cancel Button,"
                + " tv_message TextView, layout_dialog RelativeLayout<RelativeLayout, layout_btn View, layout_merge View,"
                + " tv_ca_coin View, tv_credit TextView, tv_coin_guest View, tv_coin_text TextView, background View"},
        {"view_message_dialog", TITLED + "ibtn_close ImageButton, btn_confirm Button, tv_content TextView,"
                + " layout_btn View, btn_cancel Button, background View"},
        {"view_invite_message_dialog", TITLED + "ibtn_close ImageButton, btn_confirm Button, tv_content TextView,"
                + " layout_btn View, iv_game_icon ImageView, tv_game_name TextView, background View"},
        {"view_login_popup_window", "tv_dorderex TextView, tv_weibo TextView, tv_facebook TextView, background View,"
                + " layout_pop View"},
        {"view_loading", "iv_loading ImageView, layout_progress RelativeLayout<FrameLayout"},
        {"view_push_msg_items", "btn_close ImageView, tv_push_text TextView"},
    };

    /**
     * Keyed by simple class name; a type name used in LAYOUTS but missing here makes TYPES.get
     * return null, and the test then fails with a NullPointerException instead of an assertion
     * message.
     */
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    static {
        for (Class<?> type : new Class<?>[] {View.class, ViewGroup.class, TextView.class, Button.class, ImageView.class,
                ImageButton.class, EditText.class, CheckBox.class, RadioGroup.class, RadioButton.class, RelativeLayout.class,
                LinearLayout.class, FrameLayout.class, ListView.class, HorizontalScrollView.class, WebView.class,
                ViewPager.class, CircleImageView.class, ResizeView.class, CenterRadioButton.class,
                ChallengeUserMsgView.class}) {
            // Keys such as "CircleImageView" come from getSimpleName, so two listed classes with
            // the same simple name would overwrite each other.
            TYPES.put(type.getSimpleName(), type);
        }
    }

    @Test
    public void everyLookedUpViewHasTheTypeAndPlaceTheCodeExpects() {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        // Pins the row count, so adding or dropping a layout has to be done on purpose.
        assertEquals(35, LAYOUTS.length);
        for (String[] layout : LAYOUTS) {
            String name = "dorderex_sdk_" + layout[0];
            // getIdentifier returns 0 for an unknown layout name, and inflating 0 throws
            // Resources.NotFoundException, which names the missing layout.
            View root = LayoutInflater.from(context)
                    .inflate(context.getResources().getIdentifier(name, "layout", pkg), null);
            for (String entry : layout[1].split(",")) {
                // Skips the empty entries left by a trailing ", " and by the custom toast row's
                // empty list.
                if (entry.trim().isEmpty()) {
                    continue;
                }
                // Splits on a space or '<': "et_user_name EditText<RelativeLayout" gives three
                // parts and "tv_title TextView" gives two, so entries must use a single space.
                String[] parts = entry.trim().split("[ <]");
                // An unknown id resolves to 0, findViewById then returns null, and the assertion
                // below reports the layout and id.
                View view = root.findViewById(context.getResources().getIdentifier(parts[0], "id", pkg));
                String where = name + "/" + parts[0];
                assertNotNull(where, view);
                // On a mismatch the message gives the view's real class name.
                assertTrue(where + " is " + view.getClass().getName(), TYPES.get(parts[1]).isInstance(view));
                if (parts.length > 2) {
                    // Checks only the direct parent, not any ancestor further up.
                    assertTrue(where + " parent", TYPES.get(parts[2]).isInstance(view.getParent()));
                }
            }
            // Indices from 2 onward hold group specs, and there may be none.
            for (int i = 2; i < layout.length; i++) {
                // "rg_sex=rb_man,rb_woman" splits into ["rg_sex", "rb_man", "rb_woman"], so two
                // children are expected, in that order.
                String[] group = layout[i].split("[=,]");
                ViewGroup parent = root.findViewById(context.getResources().getIdentifier(group[0], "id", pkg));
                // The child count must match exactly, so an extra child in the group fails even if
                // the listed ones come first.
                assertEquals(name + "/" + group[0], group.length - 1, parent.getChildCount());
                for (int c = 1; c < group.length; c++) {
                    // Compares the id of child c-1 with the resource id named at position c.
                    assertEquals(name + "/" + group[0] + "[" + (c - 1) + "]",
                            context.getResources().getIdentifier(group[c], "id", pkg), parent.getChildAt(c - 1).getId());
                }
            }
        }
        // Started as frame animations by LoadingDialog and LBSActivity; read as the default manifesto.
        View loading = LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_loading, null);
        // The drawable must be an AnimationDrawable, or the code that starts it as a frame
        // animation fails on its cast.
        assertTrue(((ImageView) loading.findViewById(R.id.iv_loading)).getDrawable() instanceof AnimationDrawable);
        View lbs = LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_activity_lbs, null);
        assertTrue(((ImageView) lbs.findViewById(R.id.ProgressBar)).getDrawable() instanceof AnimationDrawable);
        View invite = LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_invite_challenge_dialog, null);
        // The hint must be present, because it is what serves as the default manifesto.
        assertNotNull(((EditText) invite.findViewById(R.id.et_manifesto)).getHint());
        // Child 0 of each challenge button that DialogHelper.applyFeatureState relabels.
        for (int layout : new int[] {R.layout.dorderex_sdk_view_lbs_detail_dialog, R.layout.dorderex_sdk_view_shake}) {
            // The first child of btn_challenge must be a TextView, since that child is cast and
            // relabelled.
            View root = LayoutInflater.from(context).inflate(layout, null);
            assertTrue(((ViewGroup) root.findViewById(R.id.btn_challenge)).getChildAt(0) instanceof TextView);
        }
    }
}
