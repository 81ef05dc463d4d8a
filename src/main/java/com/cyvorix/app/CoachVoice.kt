package com.cyvorix.app

/**
 * Koçun sesi için SAF durum modeli: aynı anda en fazla bir satır konuşur.
 * Android'e dokunmaz; sesi asıl çalan/durduran çağıran taraftır.
 */
class CoachVoice {

    /** Otomatik seslendirme kapatıldı mı. */
    private var muted: Boolean = false

    /** Şu an konuşulan satır anahtarı; yoksa -1. */
    var speakingRow: Int = -1
        private set

    fun getMuted(): Boolean = muted

    /**
     * Otomatik (tıklamasız) seslendirme talebi: yalnızca [muted] kapalıyken izinlidir.
     * `true` ise çalınacak satır kaydedildi — çağıran seslendirmeyi başlatmalı.
     */
    fun autoPlay(row: Int): Boolean {
        // A muted auto request leaves the current speakingRow unchanged.
        if (muted) return false
        speakingRow = row
        return true
    }

    /** Açık tıklama: [muted] ne olursa olsun satırı çalar.
     *  `true` ise çalınacak satır kaydedildi — çağıran seslendirmeyi başlatmalı. */
    fun explicitPlay(row: Int): Boolean {
        // Overwrites any row already speaking; only one row is tracked.
        speakingRow = row
        return true
    }

    /** Konuşmayı durdurur; `true` ise gerçekten konuşan bir satır vardı. */
    fun stop(): Boolean {
        // Returns false when idle, so the caller can skip stopping audio.
        if (speakingRow == -1) return false
        speakingRow = -1
        return true
    }

    /** Konuşma bitti: durumu temizle. */
    fun utteranceDone() { speakingRow = -1 }

    /** Sessize alınırken konuşan satır varsa onu da keser; `true` ise çağıran sesi durdurmalı. */
    fun setMuted(m: Boolean): Boolean {
        muted = m
        // Unmuting always returns false and never resumes a row.
        if (m && speakingRow != -1) {
            speakingRow = -1
            return true
        }
        return false
    }

    /**
     * -1 marks silence, so isSpeaking(-1) is true when nothing plays.
     */
    fun isSpeaking(row: Int): Boolean = speakingRow == row
}
