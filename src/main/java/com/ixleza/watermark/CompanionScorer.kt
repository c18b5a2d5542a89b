/*
 * Scores how likely a video is the companion of a photo, using name similarity, how close the
 * capture times are and whether both sit in the same directory. A higher integer means a better
 * match.
 */
package com.ixleza.watermark

/**
 * 伴生识别打分：分数越高越可能是配套。
 */
internal object CompanionScorer {
    /** baseName：图片名（含扩展名）；videoName：视频名（含扩展名）；
     *  dateTaken：主图 dateTaken（ms）；videoDate：候选视频时间（ms）；
     *  sameDir：主图与视频是否同目录。 */
    fun score(
        baseName: String,
        videoName: String,
        dateTaken: Long,
        videoDate: Long,
        sameDir: Boolean,
    ): Int {
        val baseStem = baseName.substringBeforeLast('.').trim()
        val videoStem = videoName.substringBeforeLast('.').trim()
        // A name that is blank before its extension scores 0, whatever the time or directory.
        if (baseStem.isEmpty() || videoStem.isEmpty()) return 0
        var score = 0
        // 1) 文件名：完全一致 100 分；否则看最长公共前缀
        if (videoStem == baseStem) {
            score += 100
        } else {
            var i = 0
            val n = minOf(videoStem.length, baseStem.length)
            while (i < n && videoStem[i] == baseStem[i]) i++
            if (i >= 8) score += i   // 公共前缀较长时按前缀长度加分
        }
        // 2) 拍摄时间秒级对齐：±3 秒内 +30
        if (dateTaken > 0 && videoDate > 0 && Math.abs(videoDate - dateTaken) <= 3_000) score += 30
        // 3) 同目录 +20（且时间 ±5s → 推高到 ≥60）
        if (sameDir) {
            score += 20
            if (dateTaken > 0 && videoDate > 0 && Math.abs(videoDate - dateTaken) <= 5_000) {
                // For example, different names in the same directory 2 seconds apart get 30 + 20 =
                // 50, which is raised to 60.
                score = maxOf(score, 60)
            }
        }
        return score
    }
}
