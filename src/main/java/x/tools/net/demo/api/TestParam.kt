package x.tools.net.demo.api

// 登录参数
class TestParam {
    var uniqueId: String? = null
    var password: String? = null
}
