package com.landator.orderum.ui.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.color.MaterialColors;
import com.landator.orderum.R;

/**
 * BaseActivity: Centralizes system UI setup and global window insets.
 *
 * <p>Responsibilities
 * <ul>
 *   <li>Enables edge-to-edge display via {@link WindowCompat#enableEdgeToEdge} so content
 *   draws edge-to-edge under system bars.</li>
 *   <li>Configures light/dark system bar icons based on theme colors through
 *   {@link WindowInsetsControllerCompat} using theme attributes: brandHeaderBg (status bar) and
 *   colorSurface (navigation bar).</li>
 *   <li>Applies a single global WindowInsets listener on the activity content root
 *   (android.R.id.content) to handle padding for system bars, display cutout, and IME.</li>
 * </ul>
 * Notes
 * <ul>
 *   <li>Padding is computed from the values captured at initialization time to prevent cumulative
 *   padding problems.</li>
 *   <li>Top padding is skipped when a view with id topAppBar is present.</li>
 * </ul>
 */

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge layout
        WindowCompat.enableEdgeToEdge(getWindow());

        // Configure system bar icon appearance aligned with app semantics
        configureSystemBarIcons();

        // Single global inset listener with captured final padding values for safe accumulation
        setupGlobalWindowInsets();
    }

    /**
     * Ensures status bar icons are dark on light backgrounds and light on dark backgrounds.
     */
    private void configureSystemBarIcons() {
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), decor);

        // If the theme lacks the attribute, black is used, which gives light icons.
        int headerBg = MaterialColors.getColor(this, R.attr.brandHeaderBg, Color.BLACK);
        int navBg = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface, Color.BLACK);

        // Luminance above 0.5 counts as a light background and gets dark icons; white (1.0) gives
        // dark icons, black (0.0) light ones.
        boolean lightStatus = ColorUtils.calculateLuminance(headerBg) > 0.5;
        boolean lightNav = ColorUtils.calculateLuminance(navBg) > 0.5;

        c.setAppearanceLightStatusBars(lightStatus);
        c.setAppearanceLightNavigationBars(lightNav);
    }

    /**
     * Attaches a single WindowInsets listener on the content root and applies padding based on:
     * - WindowInsetsCompat.Type.systemBars() (status and navigation bars)
     * - WindowInsetsCompat.Type.displayCutout() (notches/cutouts)
     * - WindowInsetsCompat.Type.ime() (keyboard)
     * Uses final captured padding values as a baseline for clean accumulation.
     *
     * If a view with id topAppBar is present, we skip applying top padding.
     */
    private void setupGlobalWindowInsets() {
        // Padding is read once here, before any listener runs, so each inset pass adds to the XML
        // padding and not to padding set by an earlier pass.
        View content = findViewById(android.R.id.content);

        // Capture initial (final) padding from XML before listener application
        final int initialLeft = content.getPaddingLeft();
        final int initialTop = content.getPaddingTop();
        final int initialRight = content.getPaddingRight();
        final int initialBottom = content.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Skip applying top padding if a top app bar is present (it handles the top inset itself)
            boolean hasTopAppBar = v.findViewById(R.id.topAppBar) != null;
            // The lookup runs on every inset pass and searches v and all its descendants.
            int top = initialTop + (hasTopAppBar ? 0 : bars.top);

            // Apply accumulated padding from the initial final values to avoid compounding
            int left = initialLeft + bars.left;
            int right = initialRight + bars.right;
            // The keyboard and navigation bar share the bottom edge, so only the larger is added;
            // nav bar 48 px with keyboard 300 px adds 300, not 348.
            int bottom = initialBottom + Math.max(bars.bottom, ime.bottom);

            v.setPadding(left, top, right, bottom);
            // The insets are returned unconsumed, so child views such as topAppBar still receive
            // them.
            return insets;
        });

        // Request initial application
        ViewCompat.requestApplyInsets(content);
    }
}
