/*
 * Builds and manages floating overlay windows that show up to three recognised augment cards with
 * tier badges, and lets the user replace any card by picking from a searchable list. show()
 * rebuilds the result panel from a catalog and per-slot matches. It fills the shared selections
 * and ambiguous arrays and the cardRow that openEditor later rewrites in place. The editor is a
 * second, focusable window that hides the result panel while open, and closeEditor restores it.
 * Callers drive the lifecycle: busy() during recognition, hideForCapture() before a screenshot and
 * restore() after it. hideResult(), fit() or close() tear everything down, and the editor cannot
 * open again until show() runs.
 */
package com.test.moveicons.ocr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds at most one result window and one editor window at a time, because show() first calls
 * hideResult() and openEditor() first calls closeEditor().
 */
final class OcrOverlay {
    /**
     * ARGB colours shared by the views below; GOLD is used on tappable text such as toggles and
     * buttons, MUTED on secondary text.
     */
    private static final int GOLD = 0xFFC0A064;
    private static final int BORDER = 0xFF414047;
    private static final int INK = 0xFFF3F3F4;
    private static final int MUTED = 0xFFA4A5AD;
    private static final int APP_YELLOW = 0xFFFCB34C;
    private final Context context;
    private final WindowManager manager;
    /**
     * capture runs when the retry button is tapped; reselect runs from every reselect button built
     * by reselectButton().
     */
    private final Runnable capture, reselect;
    /**
     * Root views of the two overlay windows, null while that window is not attached; closeEditor
     * treats a null editor as already closed.
     */
    private View result, editor;
    /**
     * Kept so busy() can relabel and disable the button; null while no result panel is shown.
     */
    private TextView retryButton;
    private boolean resultLandscape;
    /**
     * Child i is the card for slot i, so openEditor can swap one card by index; null after
     * hideResult or when show() took the error branch.
     */
    private LinearLayout cardRow;
    /**
     * Entry shown in each of the three slots, null when nothing matched; openEditor overwrites a
     * slot when the user picks from the list.
     */
    private final AugmentMatcher.Entry[] selections = new AugmentMatcher.Entry[3];
    /**
     * True for a slot whose match had more than one candidate, which hides the tier badge until
     * the user picks an entry by hand.
     */
    private final boolean[] ambiguous = new boolean[3];
    private static final int RESULT_WIDTH_DP = 440;
    /**
     * The same params object is mutated by the drag listeners and passed back to updateViewLayout.
     */
    private WindowManager.LayoutParams resultParams;
    /**
     * Catalog of the panel on screen; the editor's item click compares it by identity to detect
     * that the panel was rebuilt or hidden.
     */
    private AugmentCatalog currentCatalog;

    OcrOverlay(Context context, Runnable capture, Runnable reselect) {
        this.context = context;
        this.capture = capture;
        this.reselect = reselect;
        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(8) = round(22.0) = 22 px.
     */
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    /**
     * Reads the display size fresh on every call, so show, openEditor and the drag clamp follow
     * the current rotation.
     */
    private DisplayMetrics metrics() { DisplayMetrics metrics = new DisplayMetrics(); manager.getDefaultDisplay().getMetrics(metrics); return metrics; }
    /**
     * Uses TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE below it. NOT_FOCUSABLE keeps key
     * input with the app underneath, and NOT_TOUCH_MODAL passes touches outside the window through
     * to it.
     */
    private WindowManager.LayoutParams params(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag clamp and the centring in openEditor rely on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    /**
     * Swaps the retry label and disables it while recognition runs; a no-op when no result panel
     * exists.
     */
    void busy(boolean value) {
        if (retryButton != null) { retryButton.setText(value ? "识别中" : "识图推荐"); retryButton.setEnabled(!value); }
    }

    /**
     * closeEditor must run first, because it calls restore(), which would otherwise make the panel
     * visible again just before the capture.
     */
    void hideForCapture() { closeEditor(); if (result != null) result.setVisibility(View.INVISIBLE); }

    void restore() { if (result != null) result.setVisibility(View.VISIBLE); }

    /**
     * Passes a null catalog and null matches, so show() takes the error branch and the usage text
     * falls back to its no-rating wording.
     */
    void showError(String message) { show(null, null, null, 0, message); }

    /**
     * When error is null and matches is non-null, matches must hold indexes 0 to 2; a null catalog
     * leaves the cards editable only in name, since openEditor then returns early.
     */
    void show(AugmentCatalog catalog, AugmentMatcher.Match[] matches, List<AugmentMatcher.Line> lines,
              long elapsed, String error) {
        // Tears down any earlier panel and editor first, so repeated calls never stack windows.
        hideResult();
        currentCatalog = catalog;
        DisplayMetrics metrics = metrics();
        LinearLayout panel = column();
        panel.setPadding(dp(8), dp(6), dp(8), dp(8));
        panel.setBackground(gradient(0xFF27282E, 0xFF1F2025, 12, 0xFF5B503D));
        result = panel;

        LinearLayout title = new LinearLayout(context);
        title.setGravity(Gravity.CENTER_VERTICAL);

        // The title text also serves as a drag handle (see the drag calls below).
        TextView dragTitle = text("强化推荐", 15);
        dragTitle.setTypeface(null, Typeface.BOLD);
        dragTitle.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(dragTitle, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));

        TextView helpToggle = text("使用说明 ⌄", 11);
        helpToggle.setTextColor(GOLD);
        helpToggle.setGravity(Gravity.CENTER_VERTICAL);
        helpToggle.setContentDescription("展开使用说明");
        LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(dp(68), MATCH_PARENT);
        helpParams.leftMargin = dp(8);
        title.addView(helpToggle, helpParams);

        // Weight 1 pushes the retry and collapse buttons to the right edge; the spacer is also a
        // drag handle, giving a wide grab area.
        View dragSpacer = new View(context);
        title.addView(dragSpacer, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        retryButton = text("识图推荐", 12);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setTypeface(null, Typeface.BOLD);
        retryButton.setTextColor(0xFF38270E);
        retryButton.setBackground(background(APP_YELLOW, 7, Color.TRANSPARENT));
        retryButton.setOnClickListener(v -> capture.run());
        title.addView(retryButton, new LinearLayout.LayoutParams(dp(72), dp(28)));

        TextView collapse = text("收起", 12);
        collapse.setGravity(Gravity.CENTER);
        collapse.setTextColor(GOLD);
        collapse.setBackground(background(0xFF303138, 7, BORDER));
        // Removes the window and clears all state, rather than only hiding it.
        collapse.setOnClickListener(v -> hideResult());
        LinearLayout.LayoutParams collapseParams = new LinearLayout.LayoutParams(dp(42), dp(28));
        collapseParams.leftMargin = dp(6);
        title.addView(collapse, collapseParams);
        panel.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(32)));

        // Caps the scrollable body to the screen height minus room for the title bar, but never
        // below 100 dp; for a 2400 px screen at density 3 that is max(300, 2400 - 228) = 2172 px.
        int screenBodyLimit = Math.max(dp(100), metrics.heightPixels - dp(76));
        // AT_MOST lets the body wrap its content yet never grow past the cap, so long content
        // scrolls instead of pushing the panel off screen.
        ScrollView scroll = new ScrollView(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(screenBodyLimit, MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = column();
        // Starts collapsed; helpToggle flips it between GONE and VISIBLE.
        LinearLayout usagePanel = column();
        usagePanel.setVisibility(View.GONE);
        usagePanel.addView(usage(catalog));
        usagePanel.addView(reselectButton(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(32)));
        LinearLayout.LayoutParams usageParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        usageParams.bottomMargin = dp(10);
        body.addView(usagePanel, usageParams);
        // The error branch builds no cards and leaves cardRow null, so no editor can open from
        // this panel.
        if (error != null) {
            LinearLayout notice = column();
            notice.setPadding(dp(16), dp(22), dp(16), dp(22));
            notice.setBackground(background(0xFF30323A, 9, BORDER));
            TextView errorTitle = text("暂时无法识别", 17);
            errorTitle.setTypeface(null, Typeface.BOLD);
            notice.addView(errorTitle);
            TextView errorText = text(error, 13);
            errorText.setTextColor(MUTED); errorText.setPadding(0, dp(10), 0, 0);
            notice.addView(errorText);
            LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(32));
            retryParams.topMargin = dp(8);
            notice.addView(reselectButton(), retryParams);
            body.addView(notice);
        } else {
            boolean hasSelection = false;
            // A match counts as a selection only if it has at least one entry.
            if (matches != null) for (AugmentMatcher.Match match : matches) {
                if (match != null && !match.entries.isEmpty()) { hasSelection = true; break; }
            }
            // The notice is added above the cards, and the cards are still built below it, each
            // showing a placeholder.
            if (!hasSelection) {
                LinearLayout notice = column();
                notice.setPadding(dp(8), dp(6), dp(8), dp(6));
                notice.setBackground(background(0xFF33312D, 8, Color.TRANSPARENT));
                TextView text = text("未识别到强化，请确认游戏已进入三选一页面。"
                        + "若截图授权选了其他应用，请重新选择金铲铲。", 12);
                text.setTextColor(0xFFCFBEA0);
                notice.addView(text);
                LinearLayout.LayoutParams reselectParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(32));
                notice.addView(reselectButton(), reselectParams);
                LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                noticeParams.bottomMargin = dp(6);
                body.addView(notice, noticeParams);
            }
            // Landscape means wider than tall; for example 2400 x 1080 gives a horizontal row of
            // three equal-weight cards, while 1080 x 2400 stacks them vertically.
            resultLandscape = metrics.widthPixels > metrics.heightPixels;
            cardRow = new LinearLayout(context);
            cardRow.setOrientation(resultLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            cardRow.setBaselineAligned(false);
            for (int i = 0; i < 3; i++) {
                AugmentMatcher.Match match = matches == null ? null : matches[i];
                // The first candidate is shown; if there are more, ambiguous hides its tier below.
                selections[i] = match == null || match.entries.isEmpty() ? null : match.entries.get(0);
                ambiguous[i] = match != null && match.entries.size() > 1;
                LinearLayout.LayoutParams cardParams = resultLandscape
                        ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1) : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                if (i > 0) {
                    if (resultLandscape) cardParams.leftMargin = dp(4);
                    else cardParams.topMargin = dp(4);
                }
                // selections[i] and ambiguous[i] must already be set here, because card(i) reads
                // them.
                cardRow.addView(card(i), cardParams);
            }
            body.addView(cardRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView note = text("评级由多位千分王者评分加权综合得出", 10);
            note.setTextColor(MUTED);
            note.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            noteParams.topMargin = dp(4);
            body.addView(note, noteParams);
        }
        scroll.addView(body);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        scrollParams.topMargin = dp(4);
        panel.addView(scroll, scrollParams);

        helpToggle.setOnClickListener(v -> {
            boolean expanding = usagePanel.getVisibility() != View.VISIBLE;
            usagePanel.setVisibility(expanding ? View.VISIBLE : View.GONE);
            helpToggle.setText(expanding ? "使用说明 ⌃" : "使用说明 ⌄");
            helpToggle.setContentDescription(expanding ? "收起使用说明" : "展开使用说明");
            // Posting waits until the panel has been laid out with its new visibility before
            // scrolling back to the top.
            scroll.post(() -> scroll.smoothScrollTo(0, 0));
        });
        // Width is 440 dp but at least 12 dp short of each screen edge; at 1080 px and density 3
        // that is min(1320, 1080 - 72) = 1008 px.
        resultParams = params(Math.min(dp(RESULT_WIDTH_DP), metrics.widthPixels - dp(24)), WRAP_CONTENT);
        // Both handles share resultParams, so a drag from either one moves the same window.
        resultParams.x = dp(12); resultParams.y = dp(12); drag(dragTitle, resultParams, panel, null);
        drag(dragSpacer, resultParams, panel, null);
        manager.addView(panel, resultParams);
    }

    /**
     * Builds one card from selections[slot] and ambiguous[slot]; a null entry shows a placeholder
     * icon and a prompt to choose.
     */
    private View card(int slot) {
        AugmentMatcher.Entry entry = selections[slot];
        FrameLayout card = new FrameLayout(context);
        card.setBackground(gradient(0xFF30323A, 0xFF26272D, 9, BORDER));
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setBaselineAligned(false);
        column.setPadding(dp(6), dp(4), dp(6), dp(4));

        FrameLayout iconContainer = new FrameLayout(context);
        iconContainer.addView(icon(entry), new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // No entry or an ambiguous match gives an empty tier, which badge() renders as a dash on
        // the default grey.
        String badge = entry != null && !ambiguous[slot] ? entry.tier : "";
        iconContainer.addView(badge(badge, 19),
                new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.BOTTOM | Gravity.RIGHT));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(76), dp(64));
        column.addView(iconContainer, iconParams);

        TextView nameText = text(entry == null ? "选择强化" : entry.name, 13);
        nameText.setTypeface(null, Typeface.BOLD);
        nameText.setLineSpacing(dp(2), 1);
        nameText.setGravity(Gravity.CENTER);
        nameText.setMinHeight(dp(24));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        textParams.topMargin = 0;
        column.addView(nameText, textParams);

        card.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView edit = text("✎", 17);
        edit.setGravity(Gravity.CENTER);
        edit.setTextColor(GOLD);
        edit.setContentDescription("编辑强化：" + (entry == null ? "未选择" : entry.name));
        // The slot index is captured so the editor knows which card to replace.
        edit.setOnClickListener(v -> openEditor(slot));
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.RIGHT);
        editParams.topMargin = dp(2);
        editParams.rightMargin = dp(2);
        card.addView(edit, editParams);
        return card;
    }

    /**
     * An empty tier shows a dash in MUTED; tierColor falls to its default grey for it and for any
     * unknown tier.
     */
    private TextView badge(String tier, int sp) {
        TextView view = text(tier.isEmpty() ? "—" : tier, sp);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(tier.isEmpty() ? MUTED : 0xFF111111);
        view.setBackground(background(tierColor(tier), 4, Color.TRANSPARENT));
        view.setContentDescription(tier.isEmpty() ? "暂无评级" : "强度评级 " + tier);
        return view;
    }

    private void openEditor(int slot) {
        // Returns when no catalog was given or no cards exist, that is after hideResult or after
        // an error panel.
        if (currentCatalog == null || cardRow == null) return;
        closeEditor();
        // Captured so the item click can tell whether the result panel has changed since this
        // editor opened.
        final AugmentCatalog catalog = currentCatalog;
        LinearLayout panel = new LinearLayout(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Height is capped to 360 dp and forced EXACTLY, so the weighted list fills
                // whatever remains; at density 3 with 800 px available after the keyboard resize,
                // the panel gets min(1080, 800) = 800 px.
                int available = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                        ? dp(360) : MeasureSpec.getSize(heightSpec);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.min(dp(360), available),
                        MeasureSpec.EXACTLY));
            }

            // Takes Back before the input method handles it, so one press closes the whole editor
            // instead of only dismissing the keyboard; both DOWN and UP are consumed, and closing
            // happens on UP.
            @Override public boolean dispatchKeyEventPreIme(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) closeEditor();
                    return true;
                }
                return super.dispatchKeyEventPreIme(event);
            }

            // Same Back handling for when no input method is active.
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) closeEditor();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(8), dp(14), dp(8));
        panel.setBackground(gradient(0xFF27282E, 0xFF1F2025, 12, 0xFF5B503D));
        editor = panel;

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("查找强化", 16);
        title.setTypeface(null, Typeface.BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView close = text("取消", 13);
        close.setGravity(Gravity.CENTER);
        close.setTextColor(MUTED);
        close.setOnClickListener(v -> closeEditor());
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(44), dp(40)));
        panel.addView(titleRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));

        LinearLayout searchBar = new LinearLayout(context);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setTextColor(INK);
        input.setHint("输入强化名称");
        input.setHintTextColor(MUTED);
        input.setPadding(dp(12), 0, dp(12), 0);
        input.setBackground(background(0xFF30323A, 9, BORDER));
        // With select-all on focus, typing replaces the prefilled name rather than appending to
        // it.
        input.setSelectAllOnFocus(true);
        input.setContentDescription("强化名称搜索");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // No extract UI keeps a landscape keyboard from covering the panel with its fullscreen
        // editor; the search action key is handled by the editor action listener below.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        searchBar.addView(input, new LinearLayout.LayoutParams(0, dp(40), 1));
        TextView clear = text("清空", 12);
        clear.setTextColor(GOLD);
        clear.setGravity(Gravity.CENTER);
        clear.setOnClickListener(v -> input.setText(""));
        searchBar.addView(clear, new LinearLayout.LayoutParams(dp(44), dp(40)));
        panel.addView(searchBar);

        FrameLayout listFrame = new FrameLayout(context);
        ListView list = new ListView(context);
        list.setDivider(new ColorDrawable(BORDER));
        list.setDividerHeight(dp(1));
        list.setBackgroundColor(Color.TRANSPARENT);
        TextView empty = text("没有找到相关强化，试试其他关键词", 13);
        empty.setTextColor(MUTED);
        empty.setGravity(Gravity.CENTER);
        listFrame.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        listFrame.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The list shows the empty message in its place whenever the adapter has no rows.
        list.setEmptyView(empty);

        // Zero height with weight 1 makes the list take the height left over inside the fixed
        // panel height.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);

        listParams.topMargin = dp(8);
        panel.addView(listFrame, listParams);

        // Holds the current query result; every filter call replaces the list and redraws it. The
        // initial list is the result of an empty query.
        final class SearchAdapter extends BaseAdapter {
            List<AugmentMatcher.Entry> entries;
            SearchAdapter() { entries = AugmentSearch.find(catalog.entries, ""); }
            @Override public int getCount() { return entries.size(); }
            @Override public AugmentMatcher.Entry getItem(int position) { return entries.get(position); }
            @Override public long getItemId(int position) { return position; }
            /**
             * Each row shows the entry's icon, its bold name, a description limited to two lines
             * and its tier badge.
             */
            @Override public View getView(int position, View convert, ViewGroup parent) {
                AugmentMatcher.Entry entry = getItem(position);
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(8), 0, dp(8));
                row.addView(icon(entry), new LinearLayout.LayoutParams(dp(44), dp(44)));
                LinearLayout text = column();
                TextView name = text(entry.name, 14);
                name.setTypeface(null, Typeface.BOLD);
                text.addView(name);
                TextView description = text(entry.description, 11);
                description.setTextColor(MUTED);
                description.setMaxLines(2);
                description.setEllipsize(TextUtils.TruncateAt.END);
                description.setPadding(0, dp(4), 0, 0);
                text.addView(description);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                textParams.setMargins(dp(8), 0, dp(10), 0);
                row.addView(text, textParams);
                row.addView(badge(entry.tier, 17), new LinearLayout.LayoutParams(dp(28), dp(28)));
                return row;
            }
            void filter(String query) {
                entries = AugmentSearch.find(catalog.entries, query);
                notifyDataSetChanged();
                // Jumps back to the top so the best results are visible after every keystroke.
                list.setSelection(0);
            }
        }
        final SearchAdapter adapter = new SearchAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, index, identifier) -> {
            AugmentMatcher.Entry entry = adapter.getItem(index);
            // Ignores the pick if the panel was rebuilt or hidden after this editor opened, so an
            // entry cannot land in another panel's card.
            if (currentCatalog != catalog || cardRow == null) return;
            selections[slot] = entry;
            // A hand-picked entry is no longer ambiguous, so its tier badge appears.
            ambiguous[slot] = false;
            // Reuses the old card's layout params so the replacement keeps the same weight and
            // margins in either orientation.
            ViewGroup.LayoutParams params = cardRow.getChildAt(slot).getLayoutParams();
            cardRow.removeViewAt(slot);
            cardRow.addView(card(slot), slot, params);
            closeEditor();
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Filters on every text change, including the programmatic setText below.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { adapter.filter(text.toString()); }
            @Override public void afterTextChanged(Editable text) {}
        });
        input.setOnEditorActionListener((view, action, event) -> {
            // Only the search key is handled; it hides the keyboard and leaves the panel open so
            // results can be tapped.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
            return true;
        });

        AugmentMatcher.Entry current = selections[slot];
        // Setting the text fires the watcher, so the list opens already filtered to the current
        // name, or unfiltered for an empty slot.
        input.setText(current == null ? "" : current.name);
        DisplayMetrics metrics = metrics();
        int width = Math.min(dp(520), metrics.widthPixels - dp(24));
        WindowManager.LayoutParams params = params(width, WRAP_CONTENT);
        // The search panel must take focus so the soft keyboard can type into it.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // ADJUST_RESIZE shrinks the window above the keyboard, which feeds the height cap in
        // onMeasure; ALWAYS_VISIBLE asks for the keyboard as soon as the window gains focus.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Centres the panel horizontally; with a 1080 px screen and a 1008 px panel, x = 36.
        params.x = (metrics.widthPixels - width) / 2; params.y = dp(12);
        // Hides the result panel under the editor; closeEditor shows it again through restore().
        if (result != null) result.setVisibility(View.INVISIBLE);
        manager.addView(panel, params);
        // Asks for fresh window insets so the keyboard resize applies right after attachment.
        panel.requestApplyInsets();
        input.requestFocus();

        input.selectAll();
        // Deferred until the view is attached and focused; the check skips the request if the
        // editor closed or was replaced in the meantime.
        input.post(() -> {
            if (editor != panel) return;
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Idempotent: editor is cleared before removal, so a second call, for example from
     * hideForCapture or hideResult, returns at once.
     */
    private void closeEditor() {
        View view = editor;
        if (view == null) return;
        editor = null;
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
        manager.removeView(view);
        restore();
    }

    /**
     * Stacks the placeholder glyph over an empty image; the loader receives both views.
     */
    private View icon(AugmentMatcher.Entry entry) {
        FrameLayout frame = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(entry == null ? "待识别强化" : entry.name + "图标");
        frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView placeholder = text("✧", 30);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(0xFFD6BB84);
        placeholder.setContentDescription("暂无强化图标");
        frame.addView(placeholder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Loading is started only for a real entry; an empty slot keeps the placeholder.
        if (entry != null) AugmentImageLoader.load(context, entry.imageId, image, placeholder);
        return frame;
    }

    private int tierColor(String tier) {
        switch (tier) {
            case "S": return 0xFFFE7473;
            case "A": return 0xFFFFB774;
            case "B": return 0xFFFFDA75;
            case "C": return 0xFFFEFF73;
            case "D": return 0xFFB7FF73;
            default: return 0xFF42444D;
        }
    }

    /**
     * Builds the help text, appending the catalog's rating notice when it is non-empty.
     */
    private TextView usage(AugmentCatalog catalog) {
        // Without a catalog or with no ratings, the notice gains a suffix saying only names are
        // shown.
        String notice = catalog == null || catalog.ratings.byKey.isEmpty()
                ? (catalog == null ? "暂无评级数据" : catalog.ratings.notice) + "，当前仅显示名称。"
                : catalog.ratings.notice;
        StringBuilder text = new StringBuilder()
                .append("游戏出现强化三选一页面后，点击攻略顶部“强化实时推荐”")
                .append("或结果页“识图推荐”，即可查看三个强化的名称和评级。\n")
                .append("系统截图授权若选择单个应用，请选择金铲铲；选错后可点击下方“重新选择”。\n")
                .append("识别有误或未识别时，点击卡片右上角的编辑按钮，输入强化名并点选结果，即可替换该卡片。")
                .append(notice.isEmpty() ? "" : "\n" + notice);
        TextView textView = text(text.toString(), 12);
        textView.setTextColor(0xFFCFBEA0);
        textView.setLineSpacing(dp(3), 1);
        textView.setBackground(background(0xFF33312D, 8, Color.TRANSPARENT));
        textView.setPadding(dp(12), dp(10), dp(12), dp(10));
        return textView;
    }

    /**
     * Returns a new view on each call, because a view can have only one parent and the button
     * appears in several places.
     */
    private TextView reselectButton() {
        TextView button = text("重新选择截图范围", 12);
        button.setTextColor(GOLD);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("重新选择截图范围，重新打开系统授权");
        button.setOnClickListener(v -> reselect.run());
        return button;
    }

    private LinearLayout column() { LinearLayout column = new LinearLayout(context); column.setOrientation(LinearLayout.VERTICAL); return column; }

    private TextView text(String value, int sp) { TextView view = new TextView(context); view.setText(value); view.setTextSize(sp); view.setTextColor(INK); view.setIncludeFontPadding(false); return view; }
    /**
     * The stroke is skipped when TRANSPARENT is passed; gradient() below always draws its stroke.
     */
    private GradientDrawable background(int color, int radiusDp, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp)); if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke); return drawable; }
    private GradientDrawable gradient(int from, int to, int radiusDp, int stroke) { GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{from,to}); drawable.setCornerRadius(dp(radiusDp)); drawable.setStroke(dp(1), stroke); return drawable; }
    /**
     * Makes handle drag the whole window view by rewriting params; click runs on a tap that did
     * not move, and may be null.
     */
    private void drag(View handle, WindowManager.LayoutParams params, View view, Runnable click) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY; int startX, startY; boolean moved;
            @Override public boolean onTouch(View ignored, MotionEvent event) {
                // Records the raw pointer and window start positions, and returns true so the
                // handle receives the rest of the gesture.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = event.getRawX(); downY = event.getRawY(); startX = params.x; startY = params.y; moved = false; return true; }
                // A move counts only once |dx| + |dy| exceeds 8 dp, and then stays counted. The
                // window is clamped to the screen; with a 1080 px screen, a 1008 px view, startX
                // 36 and dx 100, x = min(72, 136) = 72.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) { float dx = event.getRawX() - downX, dy = event.getRawY() - downY; moved |= Math.abs(dx) + Math.abs(dy) > dp(8); if (moved) { params.x = Math.max(0, Math.min(metrics().widthPixels - view.getWidth(), startX + (int) dx)); params.y = Math.max(0, Math.min(metrics().heightPixels - view.getHeight(), startY + (int) dy)); manager.updateViewLayout(view, params);} return true; }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved && click != null) click.run();
                return true;
            }
        });
    }

    void fit() { hideResult(); }
    /**
     * Also resets cardRow and currentCatalog, which disables openEditor and the pending item-click
     * guard until the next show().
     */
    void hideResult() { closeEditor(); if (result != null) { manager.removeView(result); result = null; retryButton = null; } cardRow = null; currentCatalog = null; }
    void close() { hideResult(); }
}
