package com.jalroza.stream.jalroza

import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Support: the account's thread with the team (GET/POST /support/messages); a support notification opens it. */
object JalrozaAsk {
    private fun dp(a: FragmentActivity, v: Int) = (v * a.resources.displayMetrics.density).toInt()

    private fun line(a: FragmentActivity, m: JSONObject) = TextView(a).apply {
        val mine = m.optString("from") == "you"
        text = m.optString("body")
        textSize = 14f
        setTextColor(0xFFF3EBDF.toInt())
        setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8))
        background = GradientDrawable().apply { cornerRadius = dp(a, 12).toFloat(); setColor(if (mine) 0xFF3A2A12.toInt() else 0xFF26262C.toInt()) }
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { gravity = if (mine) Gravity.END else Gravity.START; topMargin = dp(a, 6) }
    }

    fun open(a: FragmentActivity) {
        val d = Dialog(a)
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 20), dp(a, 20), dp(a, 20), dp(a, 20))
            background = GradientDrawable().apply { cornerRadius = dp(a, 16).toFloat(); setColor(0xFF1C1C21.toInt()) }
        }
        root.addView(TextView(a).apply { text = "Ask Jalroza"; textSize = 20f; setTextColor(jalrozaAccent(a)); setTypeface(null, Typeface.BOLD) })
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(a).apply { addView(list) }, LinearLayout.LayoutParams(-1, dp(a, 280)))
        val status = TextView(a).apply { text = "Loading..."; setTextColor(0xFF8A9792.toInt()) }
        list.addView(status)
        val input = EditText(a).apply { hint = "Type your question"; setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF8A9792.toInt()) }
        root.addView(input, LinearLayout.LayoutParams(-1, -2))
        val send = TextView(a).apply {
            text = "Send"; gravity = Gravity.CENTER; setTextColor(0xFF1A1305.toInt()); setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(a, 12), 0, dp(a, 12))
            background = GradientDrawable().apply { cornerRadius = dp(a, 12).toFloat(); setColor(jalrozaAccent(a)) }
        }
        root.addView(send, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
        send.setOnClickListener {
            val body = input.text.toString().trim()
            if (body.isEmpty()) return@setOnClickListener
            send.isEnabled = false
            a.lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) { JalrozaApi.post("/support/messages", mapOf("body" to body)) }
                send.isEnabled = true
                val m = r?.optJSONObject("message")
                if (m == null) { Toast.makeText(a, r?.optString("message")?.ifBlank { null } ?: "Message not sent", Toast.LENGTH_SHORT).show(); return@launch }
                if (status.parent != null) list.removeView(status)
                list.addView(line(a, m)); input.setText("")
            }
        }
        d.setContentView(root)
        d.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        d.show(); d.tvReady()
        a.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { JalrozaApi.get("/support/messages") }
            val items = r?.optJSONArray("messages")
            status.text = when { items == null -> "Could not load. Check your connection."; items.length() == 0 -> "Ask us anything. We usually answer within a day."; else -> "" }
            if (items != null && items.length() > 0) list.removeView(status)
            for (i in 0 until (items?.length() ?: 0)) items!!.optJSONObject(i)?.let { list.addView(line(a, it)) }
        }
    }
}

/** Settings root: a card that opens the support thread. Signed-in accounts only. */
@Composable
fun JalrozaAskCard() {
    if (JalrozaApi.token.isBlank()) return
    val a = LocalContext.current as? FragmentActivity ?: return
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
            .clip(shape)
            .background(Color(0xFF1C1C21))
            .border(1.dp, Color(jalrozaAccent(a)).copy(alpha = 0.6f), shape)
            .tvFocus()
            .clickable { JalrozaAsk.open(a) }
            .padding(16.dp),
    ) {
        Text("Need help?", color = Color(jalrozaAccent(a)), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Ask the Jalroza team", color = Color(0xFFE9DCCB), fontSize = 13.sp)
    }
}
