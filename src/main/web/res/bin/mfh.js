// 主窗口有历史时按返回键调用
var Amia = {back: function () { adms.back(); }};
// 底部"我的"在未登录时打开 LoginMFH, 登录成功后回调当前页: 转到"我的"
window.userLogin__ = function (r) {
	if (r.code == 1) location.href = 'mfh_wd.htm';
};
