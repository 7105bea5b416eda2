/*
 * Builds the login screen entirely in code, paints it with a brand palette, and moves on to
 * MainActivity once an access grant is restored or obtained. onCreate first skips the screen when
 * SonicAccess already reports a session. Otherwise it shows the saved brand, fetches a fresh one
 * on a background thread and reapplies it, and tries to restore a session while the Entrar button
 * stays disabled. Entrar logs in with username and password, or retries the device ID when both
 * fields are empty and the ID row is visible. Network work runs on named threads, and results
 * return through runOnUiThread, where the activity is checked to still be alive. verify is a
 * standalone HTTPS form POST that returns the panel's user_info only when it is active.
 */
package app.daldeno.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.ColorUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Login screen shown before the player. Opens MainActivity once an access grant
 * is restored or obtained by credentials or device ID.
 */
public final class SonicLoginActivity extends ComponentActivity {
    /**
     * Reports SonicAccess's in-memory state only and does no network work, so onCreate can call it
     * before building any views.
     */
    static boolean isAuthenticated() {
        return SonicAccess.authenticated();
    }

    static Long expiration() {
        return SonicAccess.expiration();
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When a session already exists, no views are built and openPlayer finishes this activity
        // straight away.
        if (isAuthenticated()) { openPlayer(); return; }

        ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(30), dp(30), dp(30), dp(26));
        // The constant exists only from API 26, so older devices skip the call; on newer ones the
        // card and all its fields are kept out of autofill.
        if (Build.VERSION.SDK_INT >= 26) card.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        root.addView(card);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.sonic_login_logo);
        logo.setContentDescription("NexTube");
        row(card, logo, 155, 0);

        EditText userInput = new EditText(this);
        userInput.setSingleLine(); userInput.setHint("Usu\u00e1rio");
        userInput.setId(View.generateViewId());
        userInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        row(card, userInput, 56, 22);

        EditText passwordInput = new EditText(this);
        passwordInput.setSingleLine(); passwordInput.setHint("Senha");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setId(View.generateViewId());
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The generated IDs exist so the keyboard's Next action on the username field moves focus
        // to the password field.
        userInput.setNextFocusForwardId(passwordInput.getId());
        LinearLayout passwordRow = new LinearLayout(this);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the password field take whatever width the 82dp eye button
        // leaves.
        passwordRow.addView(passwordInput, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        Button eye = new Button(this); eye.setText("Mostrar");
        eye.setOnClickListener(v -> {
            // A non-null transformation means the text is masked, so this click reveals it; the
            // cursor is then put after the last character.
            boolean hidden = passwordInput.getTransformationMethod() != null;
            passwordInput.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.length());
            // The label names the action the next tap will perform, so after revealing it reads
            // Ocultar.
            eye.setText(hidden ? "Ocultar" : "Mostrar");
        });
        passwordRow.addView(eye, new LinearLayout.LayoutParams(dp(82), MATCH_PARENT));
        row(card, passwordRow, 56, 12);

        TextView deviceId = new TextView(this);
        deviceId.setText(SonicAccess.lastDeviceCode(this));
        deviceId.setTypeface(android.graphics.Typeface.MONOSPACE, Typeface.BOLD);
        deviceId.setTextSize(17);
        LinearLayout deviceRow = new LinearLayout(this);
        deviceRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText("ID do dispositivo");
        label.setPadding(dp(16), 0, dp(8), 0);
        deviceRow.addView(label, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        deviceRow.addView(deviceId, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button copy = new Button(this);
        copy.setText("Copiar");
        copy.setContentDescription("Copiar ID do dispositivo");
        copy.setOnClickListener(v -> {
            getSystemService(android.content.ClipboardManager.class)
                .setPrimaryClip(android.content.ClipData.newPlainText("ID do dispositivo", deviceId.getText()));
            // From API 33 the system shows its own clipboard confirmation, so the toast is only
            // needed on older versions.
            if (Build.VERSION.SDK_INT < 33)
                Toast.makeText(this, "ID copiado.", Toast.LENGTH_SHORT).show();
        });
        deviceRow.addView(copy, new LinearLayout.LayoutParams(dp(76), MATCH_PARENT));
        row(card, deviceRow, 55, 16);
        // Hidden when no stored code exists; the Entrar handler reads this visibility to decide
        // whether empty fields mean a device retry.
        deviceRow.setVisibility(deviceId.length() == 0 ? View.GONE : View.VISIBLE);

        Button enter = new Button(this); enter.setText("Entrar  \u2192");
        enter.setTextSize(19);
        enter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row(card, enter, 58, 20);

        TextView status = new TextView(this);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setGravity(Gravity.CENTER);
        row(card, status, 40, 8);

        setContentView(root);
        // Reapplies every brand-dependent style from the saved brand; it runs once now with
        // whatever was stored and again after a successful fetch.
        Runnable brandUi = () -> {
            JSONObject b = SonicPanel.savedBrand(this);
            // With the bundled-brand flag set, the panel's name and logo are ignored.
            boolean useBundled = getResources()
                .getBoolean(R.bool.sonic_use_bundled_brand);
            String name = useBundled ? "NexTube" : b.optString("name", "NexTube");
            setTitle(name); logo.setContentDescription(name);
            // Each colour falls back to its built-in default when the key is missing or isn't an
            // exact #RRGGBB string.
            int bg = color(b, "background", 0xff06110a);
            int surface = color(b, "surface", 0xff102217);
            int accent = color(b, "accent", 0xff39ff14);
            int text = color(b, "text", 0xfff1f6ff);
            int primary = color(b, "primary", 0xff39ff14);
            root.setBackground(new LoginBackdrop(bg, accent));
            File savedLogo = new File(getFilesDir(), "sonictv-logo.png");
            // A downloaded logo is used only when bundled branding is off and the file exists; if
            // decodeFile returns null for an unreadable file, the bundled drawable is used
            // instead.
            Bitmap customLogo = !useBundled && savedLogo.isFile()
                ? BitmapFactory.decodeFile(savedLogo.getPath()) : null;
            if (customLogo != null) logo.setImageBitmap(customLogo);
            else logo.setImageResource(R.drawable.sonic_login_logo);
            userInput.setBackground(pill(surface, bg, accent));
            // The password field is made transparent so the pill drawn on passwordRow shows behind
            // both the field and the eye button.
            passwordInput.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            passwordRow.setBackground(pill(surface, bg, accent));
            deviceRow.setBackground(pill(surface, bg, accent));
            for (EditText field : new EditText[]{userInput, passwordInput}) {
                field.setPadding(dp(20), 0, dp(12), 0);
                field.setTextColor(text);
                // The hint keeps the text colour's RGB but sets alpha to 0xbf; for example
                // 0xfff1f6ff becomes 0xbff1f6ff, about 75% opaque.
                field.setHintTextColor((text & 0x00ffffff) | 0xbf000000);
                field.setTextSize(17);
            }
            deviceId.setTextColor(text); label.setTextColor(text); status.setTextColor(text);
            for (Button secondary : new Button[]{copy, eye}) {
                secondary.setAllCaps(false);
                secondary.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT));
                secondary.setPadding(0, 0, 0, 0);
                secondary.setTextColor(text);
            }
            enter.setAllCaps(false);
            enter.setBackground(pill(primary, primary, text));
            // Picks dark or white label text from the primary colour's luminance; the default
            // 0xff39ff14 is about 0.72, above 0.45, so the text is 0xff061126.
            enter.setTextColor(ColorUtils.calculateLuminance(primary) > 0.45 ? 0xff061126 : 0xffffffff);
        };
        brandUi.run();
        // Fetch failures are swallowed, so the screen keeps the brand it already shows; a success
        // restyles the views only if the activity is still alive.
        new Thread(() -> {
            try {
                SonicPanel.fetchBrand(this);
                runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) brandUi.run(); });
            } catch (Exception ignoredBeforeLogin) {}
        }, "sonic-brand").start();

        // Returns true only for the Done action, when it triggers the same click path as the
        // Entrar button.
        passwordInput.setOnEditorActionListener((view, imeAction, event) -> imeAction == EditorInfo.IME_ACTION_DONE && enter.performClick());
        enter.setOnClickListener(view -> {
            String user = userInput.getText().toString().trim();
            String pass = passwordInput.getText().toString();
            // Empty username and password count as a device-ID retry only while the ID row is
            // visible; otherwise they fail the check below.
            boolean deviceRetry = user.isEmpty() && pass.isEmpty() && deviceRow.getVisibility() == View.VISIBLE;
            if (!deviceRetry && (user.isEmpty() || pass.isEmpty())) {
                status.setText("Informe o usu\u00e1rio e a senha.");
                return;
            }
            // Disabling Entrar keeps a second attempt from starting while this one is in flight;
            // every failure path turns it back on.
            enter.setEnabled(false); status.setText("Verificando acesso\u2026");
            new Thread(() -> {
                SonicAccess.Grant grant = null;
                String message;
                try {
                    grant = deviceRetry ? SonicAccess.enterDevice(this, SonicAccess.device(this, true))
                        : SonicAccess.login(this, user, pass);
                    // A null grant means the server refused, and the message depends on which path
                    // ran; a thrown exception gives the generic try-again message instead.
                    message = grant == null
                        ? (deviceRetry ? "Seu ID ainda n\u00e3o est\u00e1 liberado ou o acesso venceu."
                            : "Acesso n\u00e3o autorizado pelo servidor parceiro.") : null;
                } catch (Exception unavailable) { message = "N\u00e3o foi poss\u00edvel verificar o acesso. Tente novamente."; }
                // The lambda can only capture effectively final values, so the results are copied
                // into final locals here.
                String failure = message; SonicAccess.Grant accepted = grant;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // The grant is accepted on the UI thread, and only after the activity has been
                    // checked to still be alive.
                    if (failure == null) { SonicAccess.accept(accepted); openPlayer(); return; }
                    status.setText(failure); enter.setEnabled(true);
                });
            }, "sonic-login").start();
        });

        // Entrar stays disabled until the startup restore attempt below has finished.
        enter.setEnabled(false); status.setText("Verificando acesso\u2026");
        new Thread(() -> {
            SonicAccess.Grant grant = null; SonicAccess.Device pending = null;
            // The device code is requested only when no grant was restored; an exception leaves
            // both values null, so the ID row keeps the state set from the stored code.
            try { grant = SonicAccess.restore(this);
                if (grant == null) pending = SonicAccess.device(this, true);
            } catch (Exception ignored) {}
            SonicAccess.Grant restored = grant; SonicAccess.Device current = pending;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (restored != null) { SonicAccess.accept(restored); openPlayer(); return; }
                if (current != null) {
                    deviceId.setText(current.getCode());
                    // The row is shown only when the device says it should be visible and its code
                    // is non-empty.
                    deviceRow.setVisibility(current.getVisible() && !current.getCode().isEmpty() ? View.VISIBLE : View.GONE);
                }
                // A launch extra named revoked selects the expired-or-blocked message; otherwise
                // any earlier status text is cleared.
                status.setText(getIntent().getBooleanExtra("revoked", false)
                    ? "Seu acesso expirou ou foi bloqueado." : "");
                enter.setEnabled(true);
            });
        }, "sonic-session").start();
    }

    /**
     * Forwards the launch action to MainActivity, carrying the URI for ACTION_VIEW and EXTRA_TEXT
     * for ACTION_SEND, then finishes so Back doesn't return here.
     */
    private void openPlayer() {
        Intent launch = getIntent();
        Intent next = new Intent(this, MainActivity.class);
        next.setAction(launch.getAction());
        if (Intent.ACTION_VIEW.equals(launch.getAction())) next.setData(launch.getData());
        else if (Intent.ACTION_SEND.equals(launch.getAction()))
            next.putExtra(Intent.EXTRA_TEXT, launch.getStringExtra(Intent.EXTRA_TEXT));
        startActivity(next); finish();
    }

    /**
     * Paints a diagonal background-to-black-to-background gradient with an accent band in the
     * top-left corner and a mirrored band in the bottom-right.
     */
    private static final class LoginBackdrop extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final int background; private final int accent;

        LoginBackdrop(int background, int accent) { this.background = background; this.accent = accent; }

        @Override public void draw(android.graphics.Canvas canvas) {
            float width = getBounds().width(), height = getBounds().height();
            // Skips drawing while the bounds are still empty, before layout has given the drawable
            // a size.
            if (width == 0 || height == 0) return;
            paint.setShader(new android.graphics.LinearGradient(0, 0, width, height,
                new int[]{background, 0xff000000, background}, null, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRect(getBounds(), paint);
            band(canvas, width, height);
            // Rotating 180° about the centre draws the same band in the opposite corner, and
            // restore undoes the rotation for later drawing.
            canvas.save(); canvas.rotate(180, width / 2f, height / 2f); band(canvas, width, height); canvas.restore();
            paint.setShader(null);
        }

        private void band(android.graphics.Canvas canvas, float width, float height) {
            // The band fades from transparent at (0, 0.22h), through the accent at alpha 0xaf, to
            // the solid accent at (0.46w, 0).
            paint.setShader(new android.graphics.LinearGradient(0, height * 0.22f, width * 0.46f, 0,
                new int[]{0x00000000, (accent & 0x00ffffff) | 0xaf000000, accent},
                null, android.graphics.Shader.TileMode.CLAMP));
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(0, 0); path.lineTo(width * 0.58f, 0);
            // The shape runs along the top edge to 0.58w and curves back to the left edge at
            // 0.24h; on a 1000×2000 view that is 580px across and 480px down.
            path.cubicTo(width * 0.37f, height * 0.04f, width * 0.16f, height * 0.08f, 0, height * 0.24f);
            path.close();
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * OPAQUE holds because color() and every fallback produce alpha 0xff, so the background
         * gradient covers each pixel.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; 30dp at density 2.75 is 82.5, which
     * rounds to 83.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    /**
     * Adds the child at full width with a fixed height; both the height and the top margin are
     * given in dp.
     */
    private void row(LinearLayout parent, View child, int height, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(height));
        params.topMargin = dp(topMargin); parent.addView(child, params);
    }
    private static int color(JSONObject value, String key, int fallback) {
        String raw = value.optString(key);
        // Only six-digit #RRGGBB strings are accepted, so values such as #abc or #80ffffff fall
        // back to the default.
        if (raw.matches("#[0-9a-fA-F]{6}")) return android.graphics.Color.parseColor(raw);
        return fallback;
    }
    /**
     * Builds a top-left to bottom-right gradient with a 28dp corner radius and a 1dp stroke.
     */
    private GradientDrawable pill(int start, int end, int stroke) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        shape.setCornerRadius(dp(28)); shape.setStroke(dp(1), stroke);
        return shape;
    }

    static JSONObject verify(String endpoint, String username, String password) throws Exception {
        // Anything other than https is rejected before a connection is opened.
        URL url = new URL(endpoint); if (!"https".equals(url.getProtocol()))
            throw new IllegalArgumentException("O painel deve usar HTTPS.");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx response reaches the status check below and is
            // thrown as unexpected.
            connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = ("username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            // A fixed-length body sends Content-Length and streams the data without buffering.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // 401 and 403 return null to mean the credentials were refused; any other non-200
            // status throws, so callers can tell rejection from failure.
            if (status == 401 || status == 403) return null;
            if (status != 200) throw new IOException("Resposta inesperada do painel.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream payload = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so the stored body never grows past 64 KiB; a
                    // longer body throws instead.
                    if (payload.size() + read > 65536) throw new IOException("Resposta do painel muito grande.");
                    payload.write(buffer, 0, read);
                }
                JSONObject root = new JSONObject(new String(payload.toByteArray(), StandardCharsets.UTF_8));
                JSONObject user = root.optJSONObject("user_info");
                // Returns user_info only when auth is 1 and status equals Active, ignoring case; a
                // missing object or any other value gives null.
                return user != null && user.optInt("auth") == 1 && "Active".equalsIgnoreCase(user.optString("status")) ? user : null;
            }
        } finally { connection.disconnect(); }
    }
}
