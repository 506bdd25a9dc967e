package x.tools.net.demo.api

// 登录结果
data class TestRes(
    val uniqueId: String? = null,
    val token: String? = null,
)
