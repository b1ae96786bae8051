/*
 * Converts Chinese UI text from simplified to traditional characters when a flag asks for it.
 * Whole known phrases are looked up first, and any other text is converted one character at a
 * time.
 */
package cn.ixviro.memos.ui

/**
 * Holds two private lookup tables, one for whole phrases and one for single characters, which
 * toTraditional reads in that order.
 */
object Strings {
    // Map of simplified to traditional Chinese strings commonly used in the UI.
    private val traditionalMap = mapOf(
        "我的" to "我的",
        "返回" to "返回",
        "退出" to "退出",
        "退出登录" to "退出登入",
        "确定退出当前账号？" to "確定登出當前帳戶？",
        "确定退出？" to "確定登出？",
        "账户管理" to "帳戶管理",
        "添加账号" to "添加帳戶",
        "暂无账号" to "暫無帳戶",
        "确定" to "確定",
        "取消" to "取消",
        "天时光" to "天時光",
        "条记录" to "條記錄",
        "座城市" to "座城市",
        "张图片" to "張圖片",
        "切换到浅色主题" to "切換到淺色主題",
        "切换到深色主题" to "切換到深色主題",
        "切换语言" to "切換語言",
        "简体中文" to "簡體中文",
        "繁体中文" to "繁體中文",
        "当前：简体中文" to "當前：簡體中文",
        "当前：繁体中文" to "當前：繁體中文",
        "详情" to "詳情",
        "上篇" to "上篇",
        "下篇" to "下篇",
        "右滑上篇 · 左滑下篇" to "右滑上篇 · 左滑下篇",
        "复制链接" to "複製連結",
        "在浏览器打开" to "在瀏覽器打開",
        "复制成功" to "複製成功",
        "暂无内容" to "暫無內容",
        "未找到匹配的贴文" to "未找到匹配的貼文",
        "输入关键字" to "鍵入關鍵字",
        "搜索" to "搜尋",
        "上拉加载更多" to "上拉載入更多",
        "加载中..." to "載入中...",
        "登录 Memos" to "登入 Memos",
        "服务器地址" to "伺服器地址",
        "访问令牌" to "存取權杖",
        "请输入服务器地址" to "請輸入伺服器地址",
        "请输入访问令牌" to "請輸入存取權杖",
        "登录" to "登入",
        "登录成功" to "登入成功",
        "登录失败" to "登入失敗",
        "正在加载..." to "正在載入...",
        "显示地图" to "顯示地圖",
        "发布" to "發佈",
        "公开" to "公開",
        "私密" to "私密",
        "内容不能为空" to "內容不能為空",
        "查看大图" to "查看大圖",
        "未知位置" to "未知位置",
        "有图" to "有圖",
        "纯文字" to "純文字",
        "无记录" to "無記錄"
    )

    // Character-level fallback map (Simplified -> Traditional) for characters that can be mapped by char replacement.
    private val charMap = mapOf(
        '时' to '時',
        '光' to '光',
        '记' to '記',
        '录' to '錄',
        '城' to '城',
        '市' to '市',
        '图' to '圖',
        '片' to '片',
        '切' to '切',
        '换' to '換',
        '主' to '主',
        '题' to '題',
        '浅' to '淺',
        '深' to '深',
        '语' to '語',
        '言' to '言',
        '确' to '確',
        '定' to '定',
        '取' to '取',
        '消' to '消',
        '退' to '退',
        '登' to '登',
        '录' to '錄',
        '失' to '失',
        '败' to '敗',
        '载' to '載',
        '入' to '入',
        '搜' to '搜',
        '寻' to '尋',
        '关' to '關',
        '键' to '鍵',
        '字' to '字',
        '连' to '連',
        '接' to '接',
        '浏' to '瀏',
        '览' to '覽',
        '器' to '器',
        '地' to '地',
        '图' to '圖',
        '查' to '查',
        '看' to '看',
        '大' to '大',
        '未' to '未',
        '知' to '知',
        '显' to '顯',
        '元' to '元',
        '数' to '數',
        '无' to '無',
        '号' to '號',
        '户' to '戶',
        '请' to '請'
    )

    /**
     * A phrase that exactly matches a table key returns its stored form, which may use different
     * wording from a character-by-character conversion. For example, "退出登录" returns "退出登入", while
     * per-character mapping would give "退出登錄". Any other text maps each character through charMap
     * and leaves characters without an entry unchanged, so "时光记录" becomes "時光記錄". Only
     * whole-string matches use the phrase table, so a known phrase inside longer text is converted
     * per character. An empty string yields an empty string.
     */
    fun toTraditional(text: String, isTraditional: Boolean): String {
        // With the flag off, the input is returned as is and neither table is consulted.
        if (!isTraditional) return text
        // First try full string map
        traditionalMap[text]?.let { return it }
        // Fallback to char mapping
        return text.map { ch -> charMap[ch] ?: ch }.joinToString("")
    }
}
