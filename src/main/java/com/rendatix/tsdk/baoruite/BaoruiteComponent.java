/*
 * Connects a login SDK, Facebook and VK to the platform's Component interface. onTSDKSetup starts
 * the login SDK and then the Facebook objects. login passes the login SDK's result on to
 * exchangeSession. doAction checks its string arguments and dispatches to VK requests or to VK and
 * Facebook dialogs, each of which answers the callback passed in. Facebook dialogs report back
 * through onActivityResult, which feeds callbackManager. The one share dialog sends its results
 * through the shareCallback field, so makeFBShare sets that field before showing it. Every error
 * result carries a negative code and a short message.
 */
package com.rendatix.tsdk.baoruite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.jaldedex.jlsdk.FxService;
import com.jaldedex.jlsdk.JLAccountInfo;
import com.jaldedex.jlsdk.JLAppInfo;
import com.jaldedex.jlsdk.SDKManager;
import com.rendatix.tsdk.AppInfo;
import com.rendatix.tsdk.Component;
import com.rendatix.tsdk.IExtendFunction;
import com.rendatix.tsdk.ILogin;
import com.rendatix.tsdk.ILogout;
import com.rendatix.tsdk.OnRestartListener;
import com.rendatix.tsdk.Platform;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiFriends;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaoruiteComponent extends Component implements IExtendFunction, ILogin, ILogout {
    /**
     * Created by setupFacebook; once it is non-null, Facebook setup is not run again and activity
     * results are forwarded to it.
     */
    CallbackManager callbackManager;
    /**
     * Built once in setupFacebook and reused by makeFBShare for every Facebook link share.
     */
    ShareDialog shareDialog;
    /** The caller of the share now shown, which the share dialog's results go to. */
    IExtendFunction.Callback shareCallback;

    public BaoruiteComponent(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void login(final ILogin.Callback callback, boolean exchangeSession) {
        String channel = "1";
        SDKManager.Login(activity, channel, new SDKManager.OnLoginProcessListener() {

            @Override
            public void finishLoginProcess(int code, JLAccountInfo accountInfo) {
                // Success needs both a zero code and account data; userId and loginType come from
                // the account's uid and partner id.
                if (code == 0 && accountInfo != null) {
                    JSONObject loginResultData = new JSONObject();
                    try {
                        loginResultData.put("userId", accountInfo.getUid());
                        loginResultData.put("loginType", accountInfo.getPartnerId());
                        // Hands the callback and the JSON to the inherited exchangeSession; this
                        // method reports nothing itself on this path.
                        exchangeSession(callback, loginResultData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-2, "read json fail.");
                    }
                } else if (code == -1) {
                    OnRestartListener onRestartListener = Platform.getInstance().getOnRestartListener();
                    if (onRestartListener != null)
                        onRestartListener.onRestart();
                }else{
                    // Any other code, or code 0 with null account data, ends in error -2.
                    callback.onError(-2,"no login.");
                }

            }
        });
    }

    @Override
    public void logout(ILogout.Callback callback) {
        // Logout makes no SDK call and reports success at once.
        callback.onSuccess();
    }

    @Override
    public boolean onBeforeExit(Platform.ExitCallback callback) {
        // Exit is allowed straight away: success is reported to the exit callback and true is
        // returned.
        callback.onSuccess();
        return true;
    }

    /**
     * Called from onTSDKSetup; the login SDK is initialised with the current activity before
     * Facebook is set up.
     */
    void initSDK() {
        JLAppInfo appInfo = new JLAppInfo();
        appInfo.setAppId("YOUR_APP_ID");
        appInfo.setAppKey("YOUR_APP_KEY");
        SDKManager.getInstance().Init(activity, appInfo);

        setupFacebook();
    }

    void setupFacebook() {
        // The null check makes repeated calls harmless, because the SDK is initialised and the
        // share callback registered only on the first call.
        if (callbackManager == null) {
            FacebookSdk.sdkInitialize(activity);
            callbackManager = CallbackManager.Factory.create();

            shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(
                    callbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            // Results go to whichever callback makeFBShare stored last, so only
                            // the most recent Facebook share is tracked.
                            shareCallback.onSuccess("");
                        }

                        @Override
                        public void onCancel() {
                            shareCallback.onError(-1, "user cancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            shareCallback.onError(-2, "error");
                        }
                    });
        }
    }


    @Override
    public void onTSDKSetup(AppInfo appInfo, SetupCallback callback) {
        // Setup reports success right after starting the SDKs; nothing here checks whether Init
        // succeeded.
        initSDK();

        callback.onSuccess();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook dialogs answer through the activity's results.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // mFloatView is called with true on restart and with false on pause, and only while
        // FxService.fse is set.
        if(FxService.fse!=null) {
            FxService.mFloatView(true);

        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(FxService.fse!=null) {
            FxService.mFloatView(false);
        }
    }



    /**
     * Any completed response counts as success and is not read; a failed attempt and an error both
     * give -1 and differ only in their message.
     */
    private void sendVKInviteRequest(VKRequest request, final IExtendFunction.Callback callback) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                callback.onSuccess("");
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                callback.onError(-1, "invite failed(-1)");
            }

            @Override
            public void onError(VKError error) {
                callback.onError(-1, "invite failed(-2)");
            }

        });
    }

    /**
     * Works in steps: fetch the friend list, show the names in a picker, then send an invite to
     * the chosen friend through sendVKInviteRequest.
     */
    private void makeVKInviteRequest(final IExtendFunction.Callback callback) {
        VKApiFriends vkApiFriends = new VKApiFriends();
        VKParameters params = new VKParameters();
        // Only the id and the two name fields are requested, since the picker and the invite need
        // nothing else.
        params.put("fields", "id,first_name,last_name");
        VKRequest request = vkApiFriends.get(params);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // Expects the friends under response.items; a missing key or a malformed item
                    // throws and ends in error -3 below.
                    JSONArray jsonArray = response.json.getJSONObject("response").getJSONArray("items");
                    int len = jsonArray.length();
                    // Both arrays share indexes, so the row the user taps maps straight back to
                    // that user's id. Example: tapping row 2 sends vkApiUsers[2].id.
                    final VKApiUser[] vkApiUsers = new VKApiUser[len];
                    final CharSequence[] vkApiUsersNames = new CharSequence[len];
                    for (int i = 0; i < len; i++) {
                        VKApiUser user = new VKApiUser(jsonArray.getJSONObject(i));
                        vkApiUsers[i] = user;
                        vkApiUsersNames[i] = user.first_name + " " + user.last_name;
                    }
                    // If the user closes the list without choosing, no invite is sent and the
                    // callback gets no answer.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.send_request_title)
                            .setItems(vkApiUsersNames, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    VKRequest request = new VKRequest("apps.sendRequest", VKParameters.from("user_id", vkApiUsers[which].id, "type", "invite"));
                                    sendVKInviteRequest(request, callback);
                                }
                            })
                            .create()
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(-1, "get friend list failed(-3)");
                }

            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                callback.onError(-1, "get friend list failed(-1)");
            }

            @Override
            public void onError(VKError error) {
                callback.onError(-1, "get friend list failed(-2)");
            }
        });

    }

    private void makeVKEnterGroupRequest(final IExtendFunction.Callback callback, String group_id) {
        // group_id must be a decimal integer string; anything else makes parseInt throw
        // NumberFormatException before any request is made, and the exception leaves doAction.
        VKRequest request = new VKRequest("groups.join", VKParameters.from("group_id", Integer.parseInt(group_id)));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try{
                    // Only a response value of exactly 1 counts as success; any other number gives
                    // -1, and a missing or non-integer value gives -2.
                    if(response.json.getInt("response") ==1) {
                        callback.onSuccess("success");
                    }else{
                        callback.onError(-1, "join failed");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    callback.onError(-2, "request failed");
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                callback.onError(-3, "attempt failed");
            }

            @Override
            public void onError(VKError error) {
                // The VK error reason is appended directly after the word error, with no
                // separator.
                callback.onError(-4, "error" + error.errorReason);
            }
        });
    }

    private void makeVKLeaveGroupRequest(final IExtendFunction.Callback callback, String group_id) {
        // Integer.valueOf parses the same way as parseInt, so a non-numeric id throws before the
        // request is built.
        VKRequest request = new VKRequest("groups.leave", VKParameters.from("group_id", Integer.valueOf(group_id)));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try{
                    // Results are handled as in makeVKEnterGroupRequest: 1 means success, any
                    // other number -1, a bad response -2.
                    if(response.json.getInt("response") ==1) {
                        callback.onSuccess("success");
                    }else{
                        callback.onError(-1, "join failed");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    callback.onError(-2, "request failed");
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                callback.onError(-3, "attempt failed");
            }

            @Override
            public void onError(VKError error) {
                callback.onError(-4, "error" + error.errorReason);
            }
        });
    }

    /**
     * Builds a share of one photo named by sharePictureId, with title as its text and attachment
     * then shareLink passed to setAttachmentLink.
     */
    private void makeVKShare(final IExtendFunction.Callback callback,String sharePictureId, String shareLink, String title, String attachment) {
        VKPhotoArray photos = new VKPhotoArray();
        photos.add(new VKApiPhoto(sharePictureId));
        VKShareDialogBuilder shareDialogBuilder = new VKShareDialogBuilder()
                .setText(title)
                .setUploadedPhotos(photos)
                .setAttachmentLink(attachment, shareLink);
        shareDialogBuilder.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
            public void onVkShareComplete(int postId) {
                callback.onSuccess("");
            }

            public void onVkShareCancel() {
                callback.onError(-1,"user cancel");
            }

            public void onVkShareError(VKError error) {
                callback.onError(-2,"error");
            }
        });
        // The dialog is shown through the activity's fragment manager under a fixed tag; its
        // listener reports success, -1 on cancel or -2 on error.
        shareDialogBuilder.show(activity.getFragmentManager(), "VK_SHARE_DIALOG");
    }

    /**
     * Unlike the share, this registers a new callback for each invite, so the caller's callback is
     * held by that listener rather than by a field.
     */
    private void makeFBInviteRequest(final IExtendFunction.Callback callback, String url, String previewImageUrl){
        // When the invite dialog cannot be displayed the caller gets error -3.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(url)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog inviteDialog = new AppInviteDialog(activity);
            // Registering on callbackManager lets onActivityResult deliver this dialog's result to
            // the listener.
            inviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    callback.onSuccess("");
                }

                @Override
                public void onCancel() {
                    callback.onError(-1, "user cancel");
                }

                @Override
                public void onError(FacebookException error) {
                    callback.onError(-2, "error");
                }
            });
            inviteDialog.show(content);
        }else{
            callback.onError(-3, "can not show");
        }
    }

    /**
     * Chooses the content by which argument is non-empty: the link when appLinkUrl is set,
     * otherwise the image URL; when both are set the link wins. Example: an empty appLinkUrl with
     * a non-empty previewImageUrl takes the setImageUrl branch.
     */
    private void makeFBShare(final IExtendFunction.Callback callback, String appLinkUrl, String previewImageUrl, String title, String desc){
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent shareLinkContent = null;
            // isEmpty needs non-null strings; doAction fills in missing optional arguments with
            // empty strings.
            if(!appLinkUrl.isEmpty()){
                 shareLinkContent = new ShareLinkContent.Builder() .setContentTitle(title)
                         .setContentDescription(desc)
                         .setContentUrl(Uri.parse(appLinkUrl))
                         .build();
            }else if(!previewImageUrl.isEmpty()){
                shareLinkContent = new ShareLinkContent.Builder() .setContentTitle(title)
                        .setContentDescription(desc)
                        .setImageUrl(Uri.parse(previewImageUrl))
                        .build();
            }else{
                // With both URLs empty the call fails with -1, and shareCallback is left
                // unchanged.
                callback.onError(-1,"wrong param");
                return;
            }
            // shareDialog exists only after setupFacebook has run. Share results go to the
            // callback registered there, which passes them on to the callback passed in.
            shareCallback = callback;
            // shareCallback must be set before show, because the dialog's results are read from
            // that field.
            shareDialog.show(shareLinkContent);
        }else{
            callback.onError(-3, "can not show");
        }
    }

    /**
     * Dispatches on the action name; each case checks the argument count first and answers -1 on a
     * mismatch, and an unknown action also gets -1.
     */
    @Override
    public void doAction(IExtendFunction.Callback callback, String action, String... args) {
        switch (action){
            // vk_invite ignores any arguments passed.
            case "vk_invite":
                makeVKInviteRequest(callback);
                break;
            case "vk_share":
                // vk_share needs exactly four arguments, in the order picture id, link, title,
                // attachment.
                if(args.length != 4) {
                    callback.onError(-1, "wrong param");
                    return;
                }
                String sharePictureId = args[0];
                String shareLink = args[1];
                String title = args[2];
                String attachment = args[3];

                makeVKShare(callback, sharePictureId, shareLink, title, attachment);
                break;
            case "vk_enterGroup":
                // Group actions take exactly one argument, the numeric group id.
                if(args.length!=1){
                    callback.onError(-1, "wrong param");
                    return;
                }
                String group_id = args[0];
                makeVKEnterGroupRequest(callback, group_id);
                break;
            case "vk_leaveGroup":
                if(args.length!=1){
                    callback.onError(-1, "wrong param");
                    return;
                }
                // Reuses group_id declared in the previous case, since all cases of a switch share
                // one scope.
                group_id = args[0];
                makeVKLeaveGroupRequest(callback, group_id);
                break;
            case "fb_invite":
                // fb_invite needs the app link and takes an optional preview image URL; arguments
                // after the second are ignored.
                if(args.length ==0) {
                    callback.onError(-1, "wrong param");
                    return;
                }

                String appLinkUrl = args[0];
                String previewImageUrl = "";
                if(args.length> 1)
                    previewImageUrl = args[1];
                makeFBInviteRequest(callback, appLinkUrl, previewImageUrl);
                break;
            case "fb_share":
                // fb_share takes one to four arguments, and missing trailing ones become empty
                // strings. Example: passing only a link and an image URL gives an empty title and
                // description.
                if(args.length ==0) {
                    callback.onError(-1, "wrong param");
                    return;
                }
                // appLinkUrl, previewImageUrl and title reuse variables declared in earlier cases.
                appLinkUrl = args[0];
                previewImageUrl = "";
                title = "";
                String desc = "";
                if(args.length> 1)
                    previewImageUrl = args[1];
                if(args.length > 2)
                    title = args[2];
                if(args.length > 3)
                    desc = args[3];
                makeFBShare(callback, appLinkUrl, previewImageUrl, title, desc);
                break;
            default:
                callback.onError(-1,"command ont found");
        }
    }
}
