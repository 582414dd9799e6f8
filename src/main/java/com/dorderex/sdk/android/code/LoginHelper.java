/*
 * Runs the SDK's account flows: password login, registration, and Weibo or Facebook authorization.
 * A successful flow ends with stored credentials and the home page, or, for a first third-party
 * login, with the profile-completion page. Password flows first pass through ensureLogged, which
 * runs the next server call only after the connection step succeeds. On success the account,
 * encrypted password and platform go to UserPrefs, and enterHome then refreshes user info,
 * switches activities, notifies the success listener and broadcasts the login state. Errors reach
 * the error listener if one is set, and otherwise appear as a toast.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Intent;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.ToastUtil;

import gated.nano.Gated;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录、注册及第三方授权登录的辅助类
 *
 */
class LoginHelper {

    /**
     * A Weibo large-avatar URL that contains this path is treated as having no avatar, so an empty
     * string is passed on instead.
     */
    private static final String DEFAULT_AVATAR_PATH = "sinaimg.cn/default/images/default_avatar";

    /**
     * Taken once from the SDK context at construction; all preference writes, toasts, page
     * switches and broadcasts here use it.
     */
    private Activity activity;

    private SdkContext sdkContext;

    private LoginSuccessListener loginListener;

    private LoginErrorListener errorListener;

    public LoginHelper(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
        activity = sdkContext.getActivity();
    }

    /**
     * 注册
     *
     * @param platform       登录平台，微博、注册账号或facebook
     * @param account        微博、facebook账号名
     * @param password       微博、facebook密码
     * @param nickname       微博、facebook昵称
     * @param gender         微博、facebook性别
     * @param avatarExt      头像扩展名
     * @param avatarRaw      头像图片
     * @param avatarUrl      头像地址
     * @param identityName   实名认证姓名
     * @param identityId     实名认证证件号
     * @param showLoadingArgs 是否显示加载框
     */
    public void registerAccount(final int platform, final String account, final String password, final String nickname,
                                final int gender, final String avatarExt, final byte[] avatarRaw, final String avatarUrl, final String identityName,
                                final String identityId, final Boolean... showLoadingArgs) {
        // Registration waits for ensureLogged; if that step fails, showError reports it and
        // register is never called.
        ensureLogged(new IConnectListener.OnLoggedListener() {

            @Override
            public void onLogged() {
                ServerApi.register(sdkContext, avatarUrl, avatarExt, avatarRaw, platform, account, password, nickname, gender, identityName,
                        identityId, new IConnectListener.OnConnectListener() {

                            @Override
                            public void onSuccess(Object object) {
                                Gated.AccountRegisterResp response = (Gated.AccountRegisterResp) object;
                                // The credentials used to register are stored first, then the
                                // response session; showLoadingArgs is passed on to both the
                                // register call and enterHome.
                                saveAccount(account, password, platform);
                                saveAccountAndEnter(response.session, DordeRexSDK.STATUS_REGISTERED, response.credit, showLoadingArgs);
                            }

                            @Override
                            public void onError(String message) {
                                showError(message);
                            }

                        }, showLoadingArgs);
            }
        });
    }


    /**
     * @param data 返回的有关微博账户信息
     * @param platform 第三方登录的类型
     */
    public void handleThirdPartyAuth(int platform, Map<String, String> data) {
        // uid and access_token are read for every platform; a platform other than 2 or 3 matches
        // no case, and nothing is sent.
        String accountID = data.get("uid");
        String token = data.get("access_token");
        switch (platform) {
            case 2: // 微博授权信息
                String userJson = data.get("result");
                String nickname = JsonUtil.optString(userJson, "name");
                String avatar = JsonUtil.optString(userJson, "avatar_large");
                if (avatar.contains(DEFAULT_AVATAR_PATH)) {
                    avatar = "";
                }
                // Weibo's "m" maps to gender 2 and any other value to 1.
                int gender = JsonUtil.optString(userJson, "gender").equals("m") ? 2 : 1;
                weiboLogin(token, accountID, nickname, avatar, gender);
                break;
            case 3: // Facebook授权信息
                String name = data.get("name");
                String uri = data.get("profilePictureUri");
                // Facebook supplies no gender, so 0 is passed; openPerfectInformation later turns
                // any value other than 2 into sex 1.
                facebookLogin(token, accountID, name, uri, 0);
                break;
        }
    }

    /**
     * 微博授权信息登录
     */
    private void weiboLogin(final String token, final String uid, final String nickname, final String avatar, final int gender) {
        ServerApi.weiboAuth(sdkContext, token, uid, new IConnectListener.OnConnectListener() {

            @Override
            public void onSuccess(Object object) {
                Gated.WBAuthResponse response = (Gated.WBAuthResponse) object;
                handleLoginResult(response.state, 2, token, uid, response.session, response.credit, nickname, avatar, gender,
                        response.sign, response.realName);
            }

            @Override
            public void onError(String message) {
                showError(message);
            }
        });
    }

    /**
     * FaceBook的授权信息登录
     */
    private void facebookLogin(final String token, final String uid, final String nickname, final String avatar,
                               final int gender) {
        ServerApi.facebookAuth(sdkContext, token, uid, new IConnectListener.OnConnectListener() {

            @Override
            public void onSuccess(Object object) {
                Gated.FBAuthResponse response = (Gated.FBAuthResponse) object;
                handleLoginResult(response.state, 3, token, uid, response.session, response.credit, nickname, avatar, gender,
                        response.sign, response.realName);
            }

            @Override
            public void onError(String message) {
                showError(message);
            }
        });
    }

    /**
     * 通过游戏账号登录
     *
     * @param account  账号
     * @param password 密码
     */
    public void login(final String account, final String password) {
        ensureLogged(new IConnectListener.OnLoggedListener() {

            @Override
            public void onLogged() {
                ServerApi.login(sdkContext, account, password, new IConnectListener.OnConnectListener() {

                    @Override
                    public void onSuccess(Object object) {
                        Gated.CALoginResponse response = (Gated.CALoginResponse) object;
                        // Password login always records platform 1 and broadcasts STATUS_LOGIN;
                        // because no showLoading argument is passed, enterHome shows the loading
                        // box.
                        saveAccount(account, password, 1);
                        saveAccountAndEnter(response.session, DordeRexSDK.STATUS_LOGIN, response.credit);
                    }

                    @Override
                    public void onError(String message) {
                        showError(message);
                    }
                });
            }
        });
    }

    /**
     * State 1 sends the user to fill in profile details. Any other state logs in directly, saving
     * the uid as the account and the access token as the password under the given platform, e.g.
     * Weibo saves platform 2.
     */
    private void handleLoginResult(int state, int platform, String token, String uid, Gated.MSGAccount account, int credit,
                                   String nickname, String avatar, int gender, Gated.MAvatarUploadSign sign, boolean identityVerify) {
        // 之前没有登录过，需要设置昵称和性别和省份
        if (state == 1) {
            // 保存上传头像所需的签名
            if (sign != null) {
                // Stored on the shared AvatarUploader instance before the profile page opens; a
                // null signature leaves any earlier one untouched.
                AvatarUploader.getInstance(sdkContext).setUploadSign(sign.sign);
            }

            openPerfectInformation(platform, uid, token, nickname, avatar, gender, identityVerify);

            // 之前已经绑定过账号，直接登录
        } else {
            saveAccount(uid, token, platform);
            saveAccountAndEnter(account, DordeRexSDK.STATUS_LOGIN, credit);
        }
    }

    /**
     * An error listener, when set, takes the message in place of the toast, so the caller decides
     * how to show it.
     */
    private void showError(String message) {
        if (errorListener != null) {
            errorListener.onLoginError(message);
        } else {
            ToastUtil.showCAToast(activity, message);
        }
    }

    /**
     * 确保已连接服务器后再执行登录操作
     */
    private void ensureLogged(final IConnectListener.OnLoggedListener listener) {
        // onLogged runs only after the connect call reports success; a failure at this step goes
        // through showError like any later failure.
        ServerApi.ensureLogged(sdkContext, listener, new IConnectListener.OnConnectListener() {

            @Override
            public void onSuccess(Object object) {
                if (listener != null) {
                    listener.onLogged();
                }
            }

            @Override
            public void onError(String message) {
                showError(message);
            }
        });
    }

    /**
     * 设置监听显示错误信息
     */
    public void setErrorListener(LoginErrorListener listener) {
        errorListener = listener;
    }

    /**
     * 保存登录账号
     */
    private void saveAccount(String account, String password, int loginPlatform) {
        // 保存账号
        UserPrefs.putString(activity, "account", account);
        // 储存密码
        UserPrefs.putString(activity, "password", DeviceUtil.encryptPassword(password));

        // 设置登录方式
        UserPrefs.putInt(activity, "login_platform", loginPlatform);
    }

    /**
     * 登录成功，保存登录帐账号，进入主页
     *
     * @param account           帐号
     * @param loginState        登录状态
     * @param credit            信用分
     * @param showLoadingArgs   是否显示加载框
     */
    private void saveAccountAndEnter(Gated.MSGAccount account, final int loginState, final int credit, Boolean... showLoadingArgs) {
        // 保存UID和SESSION
        UserPrefs.saveAccount(activity, account);

        enterHome(credit, loginState, showLoadingArgs);
    }

    /**
     * 进入主页
     *
     * @param credit          信用分
     * @param loginState      登录状态
     * @param showLoadingArgs 是否显示加载框
     */
    private void enterHome(final int credit, final int loginState, Boolean... showLoadingArgs) {
        // The first vararg, if any, decides whether the refresh shows a loading box, and it
        // defaults to true. For example, registerAccount(..., false) refreshes silently, while
        // login passes nothing and shows the box.
        boolean showLoading = true;
        if (showLoadingArgs != null && showLoadingArgs.length != 0) {
            showLoading = showLoadingArgs[0];
        }
        // 刷新个人信息
        ServerApi.refreshUserInfo(sdkContext, showLoading, new IConnectListener.OnConnectListener() {

            @Override
            public void onSuccess(Object object) {
                // Only an SdkActivity host is redirected. HomeActivity refreshes its profile and
                // shows the credit dialog in place; other SDK pages switch to HomeActivity with
                // credit in the "credit" extra. Any other host stays where it is.
                if (activity instanceof SdkActivity) {
                    if (activity instanceof HomeActivity) {
                        // 恢复语言
                        ((HomeActivity) activity).refreshProfile();

                        // 显示信用分
                        ((HomeActivity) activity).showCreditDialog(credit);

                    } else {
                        if (activity instanceof PerfectInformationActivity) {
                            ((PerfectInformationActivity) activity).setLoading(true);
                        }
                        ((SdkActivity) activity).openPageAndFinish(HomeActivity.class);
                        Intent intent = new Intent(activity, HomeActivity.class);
                        intent.putExtra("credit", credit);
                        activity.startActivity(intent);
                    }
                }

                // The success listener and the broadcast run for every host, but only after the
                // refresh succeeds.
                if (loginListener != null) {
                    loginListener.onLoginSuccess();
                }
                broadcastLoginState(loginState);
            }

            @Override
            public void onError(String message) {
                // On a refresh failure only a toast appears: no listener is told and no broadcast
                // is sent.
                if (activity instanceof PerfectInformationActivity) {
                    ((PerfectInformationActivity) activity).setLoading(true);
                }
                ToastUtil.showCAToast(activity, message);
            }
        });
    }

    /**
     * 通知登录状态改变
     */
    private void broadcastLoginState(int loginState) {
        // Sends ACTION_LOGIN_STATE_CHANGE with the status under the "state" key, e.g.
        // STATUS_REGISTERED after registration or STATUS_LOGIN after a login.
        GameMessageReceiver.SdkMessage message = new GameMessageReceiver.SdkMessage();

        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("state", loginState);
        message.action = GameMessageReceiver.ACTION_LOGIN_STATE_CHANGE;
        message.extras = extras;

        GameMessageReceiver.sendMessage(activity, message);
    }

    public void setLoginListener(LoginSuccessListener listener) {
        loginListener = listener;
    }

    /**
     * @param platform       登录平台
     * @param account        第三方账号
     * @param password       第三方密码
     * @param nickname       第三方昵称
     * @param avatar         第三方头像
     * @param gender         第三方性别
     * @param identityVerify 是否实名认证（微博登录专属）
     */
    private void openPerfectInformation(int platform, String account, String password, String nickname, String avatar,
                                        int gender, boolean identityVerify) {
        // An SDK host leaves its current page before the profile page starts; any other host just
        // starts it.
        if (activity instanceof SdkActivity) {
            ((SdkActivity) activity).openPageAndFinish(PerfectInformationActivity.class);
        }
        Intent intent = new Intent();
        intent.setClass(activity, PerfectInformationActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("password", password);
        intent.putExtra("platform", platform);
        intent.putExtra("nickname", nickname);
        intent.putExtra("avatar", avatar);
        // The profile page's sex extra maps gender 2 to 0, and gender 1 or 0 to 1.
        if (gender == 2) {
            intent.putExtra("sex", 0);
        } else {
            intent.putExtra("sex", 1);
        }
        intent.putExtra("identity_verify", identityVerify);
        activity.startActivity(intent);
    }

    interface LoginSuccessListener {

        void onLoginSuccess();
    }

    interface LoginErrorListener {

        void onLoginError(String message);
    }
}
