/*
 * Builds and posts a high-importance notification for a detected playing card, with a card face
 * drawn on a bitmap as the large icon. Constructing the class registers the notification channel
 * on API 26+, so the channel exists before any notify call uses its ID. notify takes its title and
 * text from the card and posts under one fixed ID. setLocalOnly(false) lets the notification be
 * bridged to connected devices such as a watch.
 */
package net.aldeto.cardscaneye.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import net.aldeto.cardscaneye.R
import net.aldeto.cardscaneye.model.PlayingCard
import net.aldeto.cardscaneye.model.Suit

class WatchNotificationManager(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "card_detected_v2"
        /**
         * A single fixed ID means each new card replaces the previous notification instead of
         * stacking.
         */
        private const val NOTIF_ID = 1001
    }

    init {
        createChannel()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Carte détectée",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    fun notify(card: PlayingCard) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(card.displayName)
            .setContentText(card.shortName)
            .setLargeIcon(generateCardBitmap(card))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setLocalOnly(false)
            .setAutoCancel(true)
            .build()

        // If posting throws SecurityException, for example when notification permission is denied,
        // the card is silently not shown and no error reaches the caller.
        try {
            NotificationManagerCompat.from(context).notify(NOTIF_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    private fun generateCardBitmap(card: PlayingCard): Bitmap {
        val width = 200
        val height = 300
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Only hearts and diamonds are red; every other suit, including NONE for a joker, is drawn
        // in black.
        val textColor = if (card.suit == Suit.HEARTS || card.suit == Suit.DIAMONDS)
            Color.RED else Color.BLACK

        // Background blanc
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 16f, 16f, bgPaint)

        // Bord gris
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.LTGRAY
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        // The rectangle is inset by 1px, half the 2px stroke, so the border stays inside the
        // bitmap; radius 15 follows the 16px background corner.
        canvas.drawRoundRect(RectF(1f, 1f, width - 1f, height - 1f), 15f, 15f, borderPaint)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            typeface = Typeface.DEFAULT_BOLD
        }

        // Rang + couleur coin supérieur gauche
        paint.textSize = 32f
        canvas.drawText(card.rank.display, 10f, 40f, paint)
        paint.textSize = 24f
        canvas.drawText(card.suit.symbol, 12f, 65f, paint)

        // Grande couleur au centre
        paint.textSize = 96f
        val bigSymbol = card.suit.symbol
        val symbolWidth = paint.measureText(bigSymbol)
        // Text sits above its baseline, so the baseline is set at 150+36=186 to place the 96px
        // glyph near the vertical centre; x=(200-w)/2 centres it horizontally.
        canvas.drawText(bigSymbol, (width - symbolWidth) / 2f, height / 2f + 36f, paint)

        // Rang + couleur coin inférieur droit (rotation 180°)
        canvas.save()
        // Rotating 180° about (100,150) maps the corner point (10,40) to (190,260), so the same
        // draw calls render an upside-down index in the bottom-right; restore() then undoes the
        // rotation.
        canvas.rotate(180f, width / 2f, height / 2f)
        paint.textSize = 32f
        canvas.drawText(card.rank.display, 10f, 40f, paint)
        paint.textSize = 24f
        canvas.drawText(card.suit.symbol, 12f, 65f, paint)
        canvas.restore()

        return bitmap
    }
}
