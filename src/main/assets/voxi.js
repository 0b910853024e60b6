// Shared by the pages. The app hands the push token over through window.sendFCMTokenToServer.
window.sendFCMTokenToServer = function (token) {
    localStorage.setItem('voxi_fcm_token', token);
    if (window.AndroidBridge) AndroidBridge.log('FCM-токен получен: ' + token);
};
