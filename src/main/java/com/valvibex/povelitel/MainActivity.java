/*
 * Runs a Capacitor web app full screen with the display kept awake. onCreate sets up the window
 * and WebView, then registers a back handler that lets the page's JavaScript handle back first.
 * The full-screen helper is reapplied on create, on resume and whenever the window regains focus,
 * so bars revealed in the meantime are hidden again.
 */
package com.valvibex.povelitel;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getBridge() is used below, so the superclass setup must run first.
        super.onCreate(savedInstanceState);

        // Экран не гаснет
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Медиа в WebView воспроизводится без жеста пользователя
        WebView wv = getBridge().getWebView();
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Фон WebView — тёмный
        wv.setBackgroundColor(0xFF05070D);

        весьЭкран();

        // Системная кнопка «назад» — сначала спрашивает JS, иначе уводит в фон
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge().getWebView();
                // Without a WebView there is no page to ask, so the app just goes to the
                // background.
                if (wv == null) { moveTaskToBack(true); return; }
                // Вызываем закрытьПоНазад() в JS — вернёт true, если назад обработано там
                wv.evaluateJavascript(
                    "(function(){ try { return (typeof закрытьПоНазад === 'function') ? " +
                    "String(закрытьПоНазад()) : 'false'; } catch (e) { return 'false'; } })()",
                    result -> {
                        // evaluateJavascript delivers a JSON-encoded value, so a returned string
                        // arrives quoted (for example "\"true\""), which is why contains is used
                        // rather than equals; null or any other result sends the task to the
                        // background.
                        if (result == null || !result.contains("true")) {
                            moveTaskToBack(true);
                        }
                    }
                );
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        весьЭкран();
        // Перерисовываем WebView после возврата из фона
        WebView wv = getBridge().getWebView();
        if (wv != null) {
            wv.postDelayed(() -> wv.invalidate(), 50);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) весьЭкран();
    }

    private void весьЭкран() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // If no controller is available, the system bars are left as they are.
        if (controller == null) return;
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // A swipe shows the bars only temporarily; they hide again by themselves.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
