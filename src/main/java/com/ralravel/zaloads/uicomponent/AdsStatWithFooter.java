/*
 * Builds a frozen-pane statistics table for a list of AdStats: a fixed top-left corner header, a
 * header row that scrolls sideways, a status column that scrolls vertically, a data grid that
 * scrolls both ways, and a footer of totals. setData copies the headers and stats, computes the
 * footer totals and rebuilds all views through setupLayout. The build runs in a fixed order
 * because column widths measured from the header cells size the footer, status and data cells.
 * Tapping a sort header resets the other headers, maps the column index to an AdMetric and sorts a
 * copy of the stats on a background AsyncTask; only the status and data rows are then rebuilt,
 * while nested scroll views mirror each other's offsets so header, data and footer stay aligned.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.constants.AdMetric;
import com.ralravel.zaloads.entity.AdStats;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.DimensionUtil;
import com.ralravel.zaloads.util.IdGenerator;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.PercentUtils;

import java.util.ArrayList;
import java.util.List;

public class AdsStatWithFooter extends RelativeLayout {

    private static final String TAG = AdsStatWithFooter.class.getSimpleName();

    /**
     * Kept so the many helper methods can create child views after construction.
     */
    private Context context;

    /**
     * Static, so these ids are drawn from IdGenerator once when the class loads and are shared by
     * every instance; they exist only so the RelativeLayout rules in addViewsToLayout can refer to
     * sibling views.
     */
    private static final int cornerTableId = IdGenerator.nextId();
    private static final int headerScrollId = IdGenerator.nextId();
    private static final int statusScrollId = IdGenerator.nextId();
    private static final int valueScrollId = IdGenerator.nextId();
    private static final int headerScrollAltId = IdGenerator.nextId();
    private static final int footerCornerTableId = IdGenerator.nextId();

    private TableLayout statusTable, headerTable, footerTable, valueTable, footerCornerTable, cornerTable;
    private ScrollView statusScroll, valueScroll;
    private HorizontalScrollView headerScroll, footerScroll, valueHScroll;
    private String shareType;

    private List<String> headers;
    private ArrayList<AdStats> adStats;
    private List<String> footerValues;

    /**
     * One entry per header: index 0 is the corner column, index i the data column shown under
     * headers.get(i). It is allocated in setData and filled by getTableRowHeaderCellWidth.
     */
    private int columnWidths[];

    private ValueChangedListener itemListener;
    private AdConstants.AdType adType;

    private int headerHeight;
    private int dataRowHeight;
    private SortHeaderView.SortHeaderClickListener sortHeaderClickListener;

    /**
     * Starts at -1 and is set to 45% of the screen width at the start of each setupLayout.
     */
    private int cornerWidth;
    private FrameLayout.LayoutParams scrollParams;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    /**
     * The sort that is in flight, if any. setData and loadSortedStats cancel it so a stale result
     * cannot land after newer data.
     */
    private AsyncTask sortTask;

    /**
     * The constructors leave headers and stats null, so setupLayout builds only the empty scroll
     * views and tables; rows appear after setData.
     */
    public AdsStatWithFooter(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.itemListener = null;
        this.headerHeight = 0;
        this.dataRowHeight = 0;
        this.sortHeaderClickListener = null;
        this.cornerWidth = -1;
        this.scrollParams = null;
        this.swipeRefreshLayout = null;
        this.headers = null;
        this.adStats = null;
        this.footerValues = null;
        this.columnWidths = null;
        setupLayout();
    }

    public AdsStatWithFooter(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        this.itemListener = null;
        this.headerHeight = 0;
        this.dataRowHeight = 0;
        this.sortHeaderClickListener = null;
        this.cornerWidth = -1;
        this.scrollParams = null;
        this.swipeRefreshLayout = null;
        this.headers = null;
        this.adStats = null;
        this.footerValues = null;
        this.columnWidths = null;
        setupLayout();
    }

    /**
     * Tears down and rebuilds the whole table from the current headers and stats. Row building is
     * skipped when there are no stats or no headers. Any exception during row building is printed
     * and leaves a partly built table.
     */
    private void setupLayout() {
        this.sortHeaderClickListener = new SortHeaderView.SortHeaderClickListener() {
            @Override
            public void onSortClick(View view, SortHeaderView.SortOrder sortOrder) {
                try {
                    // The tag was set by createHeader. A tag such as "3_SV_SORT_HEADER_TAG" splits
                    // to "3", so column 3 is sorted. A non-numeric first part throws and is
                    // logged.
                    String str = (String) view.getTag();
                    refreshSortHeaders(str);
                    // Tags look like "<column>_SV_SORT_HEADER_TAG"
                    String[] split = str.split("_");
                    if (split != null && split.length != 0) {
                        sortByColumn(Integer.valueOf(split[0]), sortOrder == SortHeaderView.SortOrder.ASCENDING);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        };
        // The frozen first column takes 45% of the screen: on a 1080-px-wide screen cornerWidth is
        // 486.
        this.cornerWidth = (DimensionUtil.getScreenWidth() * 45) / 100;
        // Read before the children are removed. From the constructor this is 0 because no layout
        // has run yet; from setData it is the height the view already has.
        int height = getHeight();
        removeAllViews();
        createViews();
        // Ids must be assigned before addViewsToLayout, whose rules read getId() from the sibling
        // views.
        setViewIds();
        setViewTags();
        this.headerScroll.addView(this.headerTable);
        this.statusScroll.addView(this.statusTable);
        // The data table sits inside a horizontal scroller, which sits inside a vertical one, so
        // the grid scrolls both ways while header and status column each scroll along one axis.
        this.valueScroll.addView(this.valueHScroll);
        this.valueHScroll.addView(this.valueTable);
        this.footerScroll.addView(this.footerTable);
        addViewsToLayout();
        // -1 is Color.WHITE.
        setBackgroundColor(-1);
        try {
            if (!(this.adStats == null || this.headers == null || this.adStats.size() == 0)) {
                if (this.headers.size() != 0) {
                    // Order matters: header rows first, then widths measured from them, then
                    // footer and data rows, which all read columnWidths. Footer rows must exist
                    // before alignDataRows, because applyRowHeight resizes them.
                    addCornerHeaderRow();
                    addHeaderRow();
                    alignHeaderRows();
                    getTableRowHeaderCellWidth();
                    addFooterCornerRow();
                    addFooterRow();
                    populateRows();
                    alignDataRows();
                    // Height left for the data area after one header-sized and one row-sized band.
                    // Example: height 1000, headerHeight 100, dataRowHeight 80 gives 820; with 5
                    // rows, 100 + 5*80 = 500 is less than 820, so the table is stretched to 820 px
                    // and refresh is enabled. With 10 rows, 900 exceeds 820 and nothing changes.
                    int i = height - (this.headerHeight + this.dataRowHeight);
                    if (i > (headerHeight + (adStats.size() * dataRowHeight))) {
                        this.scrollParams = new FrameLayout.LayoutParams(-1, i);
                        this.valueTable.setLayoutParams(this.scrollParams);
                        this.swipeRefreshLayout.setAllowRefresh(true);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Builds fresh, empty tables and scrollers. The inner sync scroller classes mirror scrolling
     * between them by their tags.
     */
    private void createViews() {
        this.cornerTable = new TableLayout(this.context);
        this.headerTable = new TableLayout(this.context);
        this.statusTable = new TableLayout(this.context);
        this.valueTable = new TableLayout(this.context);
        this.footerTable = new TableLayout(this.context);
        this.footerCornerTable = new TableLayout(this.context);
        this.headerScroll = new HorizontalSyncScrollView(this.context);
        this.valueHScroll = new HorizontalSyncScrollView(this.context);
        this.footerScroll = new HorizontalSyncScrollView(this.context);
        this.statusScroll = new VerticalSyncScrollView(this.context);
        this.valueScroll = new VerticalSyncScrollView(this.context);
        // 2 is View.OVER_SCROLL_NEVER, so no edge glow appears on any of the five scrollers.
        this.headerScroll.setOverScrollMode(2);
        this.valueHScroll.setOverScrollMode(2);
        this.statusScroll.setOverScrollMode(2);
        this.valueScroll.setOverScrollMode(2);
        this.footerScroll.setOverScrollMode(2);
        this.headerScroll.setHorizontalScrollBarEnabled(false);
        this.valueHScroll.setHorizontalScrollBarEnabled(false);
        this.statusScroll.setVerticalScrollBarEnabled(false);
        this.valueScroll.setVerticalScrollBarEnabled(false);
        this.footerScroll.setHorizontalScrollBarEnabled(false);
        // -3355444 is Color.LTGRAY; it shows through the margins between white cells as grid lines
        // on the fixed header and footer areas.
        this.cornerTable.setBackgroundColor(-3355444);
        this.footerCornerTable.setBackgroundColor(-3355444);
        this.headerScroll.setBackgroundColor(-3355444);
        this.footerScroll.setBackgroundColor(-3355444);
    }

    private void setViewIds() {
        this.cornerTable.setId(cornerTableId);
        this.headerScroll.setId(headerScrollId);
        this.statusScroll.setId(statusScrollId);
        this.valueScroll.setId(valueScrollId);
        this.headerScroll.setId(headerScrollAltId);
        this.footerCornerTable.setId(footerCornerTableId);
    }

    /**
     * HorizontalSyncScrollView and VerticalSyncScrollView read these tags to decide which siblings
     * to mirror, so the strings must match the ones they compare against.
     */
    private void setViewTags() {
        this.headerScroll.setTag("HSV_HEADER_TAG");
        this.valueHScroll.setTag("HSV_DATA_TAG");
        this.footerScroll.setTag("HSV_FOOTER_TAG");
        this.statusScroll.setTag("SV_HEADER_TAG");
        this.valueScroll.setTag("SV_DATA_TAG");
    }

    /**
     * Rule numbers are RelativeLayout verbs: 1 RIGHT_OF, 2 ABOVE, 3 BELOW, 9 ALIGN_PARENT_LEFT, 12
     * ALIGN_PARENT_BOTTOM, and -2 is WRAP_CONTENT. The corner table has no rules and so sits
     * top-left. The header goes right of it, footer corner and footer pin to the bottom, and the
     * status column and data area fill the band between header and footer.
     */
    private void addViewsToLayout() {
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        layoutParams.addRule(1, this.cornerTable.getId());
        LayoutParams layoutParams2 = new LayoutParams(-2, -2);
        layoutParams2.addRule(9);
        layoutParams2.addRule(12);
        LayoutParams layoutParams3 = new LayoutParams(-2, -2);
        layoutParams3.addRule(1, this.footerCornerTable.getId());
        layoutParams3.addRule(12);
        LayoutParams layoutParams4 = new LayoutParams(-2, -2);
        layoutParams4.addRule(3, this.cornerTable.getId());
        layoutParams4.addRule(2, this.footerCornerTable.getId());
        LayoutParams layoutParams5 = new LayoutParams(-2, -2);
        layoutParams5.addRule(1, this.statusScroll.getId());
        layoutParams5.addRule(3, this.headerScroll.getId());
        layoutParams5.addRule(2, this.footerCornerTable.getId());
        addView(this.cornerTable);
        addView(this.headerScroll, layoutParams);
        addView(this.statusScroll, layoutParams4);
        addView(this.footerCornerTable, layoutParams2);
        addView(this.footerScroll, layoutParams3);
        addView(this.valueScroll, layoutParams5);
    }

    private void addCornerHeaderRow() {
        this.cornerTable.addView(buildCornerHeaderRow());
    }

    private void addHeaderRow() {
        this.headerTable.addView(buildHeaderRow());
    }

    private void addFooterRow() {
        this.footerTable.addView(buildFooterRow());
    }

    private void addFooterCornerRow() {
        this.footerCornerTable.addView(buildFooterCornerRow());
    }

    /**
     * The corner holds the sort header for column 0 at cornerWidth and full row height. The 1 px
     * right and 2 px bottom margins let the gray row background show as grid lines.
     */
    private TableRow buildCornerHeaderRow() {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.cornerWidth, -1);
        layoutParams.setMargins(0, 1, 1, 2);
        TableRow tableRow = new TableRow(this.context);
        FrameLayout frameLayout = new FrameLayout(this.context);
        frameLayout.setBackgroundColor(-1);
        SortHeaderView createHeader = createHeader(0, this.headers.get(0));
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.addView(createHeader);
        tableRow.addView(frameLayout);
        tableRow.setBackgroundColor(Color.parseColor("#E0E0E0"));
        return tableRow;
    }

    /**
     * Footer cell under the frozen column: the format string receives the number of stats, shown
     * on one line with an ellipsis when too long. Gravity 19 is CENTER_VERTICAL | LEFT.
     */
    private TableRow buildFooterCornerRow() {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.columnWidths[0], -1);
        layoutParams.setMargins(0, 1, 1, 2);
        TableRow tableRow = new TableRow(this.context);
        TextView createCenteredCell = createCenteredCell(String.format(this.context.getString(R.string.zad__sf_sum), this.adStats.size()));
        createCenteredCell.setMaxLines(1);
        createCenteredCell.setGravity(19);
        createCenteredCell.setEllipsize(TextUtils.TruncateAt.END);
        createCenteredCell.setBackgroundColor(-1);
        createCenteredCell.setPadding(10, 10, 10, 10);
        tableRow.addView(createCenteredCell, layoutParams);
        tableRow.setBackgroundColor(Color.parseColor("#E0E0E0"));
        return tableRow;
    }

    /**
     * One sort header per header after the first, tagged with its column index 1..size-1, so a tap
     * can be mapped back to the column. A one-element header list gives an empty row.
     */
    private TableRow buildHeaderRow() {
        TableRow tableRow = new TableRow(this.context);
        int size = this.headers.size();
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(-2, -1);
        layoutParams.setMargins(2, 1, 0, 2);
        // The cell width stays WRAP_CONTENT here; these natural widths are measured afterwards to
        // fix the width of every lower cell in the same column.
        for (int i = 0; i < size - 1; i++) {
            FrameLayout frameLayout = new FrameLayout(this.context);
            frameLayout.setBackgroundColor(-1);
            SortHeaderView createHeader = createHeader(i + 1, this.headers.get(i + 1));
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.addView(createHeader);
            tableRow.addView(frameLayout);
        }
        tableRow.setBackgroundColor(Color.parseColor("#E0E0E0"));
        return tableRow;
    }

    /**
     * Footer cell i shows footerValues.get(i) under header i + 1, so footerValues needs at least
     * headers.size() - 1 entries: 13 for VIDEO and 8 otherwise, as computeSummary produces. A
     * shorter list throws during setupLayout.
     */
    private TableRow buildFooterRow() {
        int i = 0;
        TableRow tableRow = new TableRow(this.context);
        int size = this.headers.size();
        while (i < size - 1) {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.columnWidths[i + 1], -1);
            layoutParams.setMargins(2, 1, 0, 2);
            TextView createCenteredCell = createCenteredCell(this.footerValues.get(i));
            createCenteredCell.setLayoutParams(layoutParams);
            createCenteredCell.setMaxLines(1);
            // 21 is CENTER_VERTICAL | RIGHT, right-aligning totals like the numeric data cells
            // above them.
            createCenteredCell.setGravity(21);
            createCenteredCell.setEllipsize(TextUtils.TruncateAt.END);
            createCenteredCell.setBackgroundColor(-1);
            createCenteredCell.setPadding(10, 10, 10, 10);
            tableRow.addView(createCenteredCell);
            i++;
        }
        tableRow.setBackgroundColor(Color.parseColor("#E0E0E0"));
        return tableRow;
    }

    /**
     * Every header shares the one listener from setupLayout and is told apart only by its tag.
     */
    private SortHeaderView createHeader(int i, String str) {
        SortHeaderView sortHeaderView = new SortHeaderView(this.context, str);
        sortHeaderView.setTag(i + "_SV_SORT_HEADER_TAG");
        sortHeaderView.setOnItemClickListener(this.sortHeaderClickListener);
        return sortHeaderView;
    }

    private TextView createCenteredCell(String str) {
        TextView textView = new TextView(this.context);
        textView.setBackgroundColor(-1);
        textView.setText(str);
        textView.setGravity(17);
        textView.setPadding(10, 10, 10, 10);
        return textView;
    }

    /**
     * Same as createCenteredCell but limited to one ellipsized line, so long values do not make a
     * data row taller than its neighbors.
     */
    TextView createDataCell(String str) {
        TextView textView = new TextView(this.context);
        textView.setBackgroundColor(-1);
        textView.setText(str);
        textView.setGravity(17);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(10, 10, 10, 10);
        return textView;
    }

    /**
     * Each stat yields a status row and a value row at the same index in their two tables;
     * alignDataRows pairs them by that index.
     */
    private void populateRows() {
        for (AdStats adStats2 : this.adStats) {
            TableRow buildStatusRow = buildStatusRow(adStats2);
            TableRow buildValueRow = buildValueRow(adStats2);
            buildStatusRow.setBackgroundColor(Color.parseColor("#E0E0E0"));
            buildValueRow.setBackgroundColor(Color.parseColor("#E0E0E0"));
            this.statusTable.addView(buildStatusRow);
            this.valueTable.addView(buildValueRow);
        }
    }

    /**
     * Rebuilds only the data and status rows, for example after a sort. Header, footer and column
     * widths are kept; the totals do not depend on row order.
     */
    private void refreshRows() {
        try {
            if (this.valueTable != null) {
                this.statusTable.removeAllViews();
                this.valueTable.removeAllViews();
                populateRows();
                alignDataRows();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The status cell takes the frozen column's width. AdStatusView interactions are forwarded to
     * itemListener as it is at the time of the event, so a listener set after the rows are built
     * still receives them.
     */
    private TableRow buildStatusRow(AdStats adStats2) {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.columnWidths[0], -1);
        layoutParams.setMargins(0, 0, 1, 2);
        TableRow tableRow = new TableRow(this.context);
        AdStatusView adStatusView = new AdStatusView(this.context);
        adStatusView.setAdStatusData(adStats2);
        adStatusView.setOnItemInteraction(new ValueChangedListener() {
            @Override
            public void onValueChanged(int i, Object obj) {
                if (itemListener != null) {
                    itemListener.onValueChanged(i, obj);
                }
            }
        });
        tableRow.setBackgroundColor(-1);
        tableRow.addView(adStatusView, layoutParams);
        return tableRow;
    }

    /**
     * The cell count comes from the built header row (headers.size() - 1), so AdStats.buildRow
     * must return at least that many values. Cell i takes the width measured for column i + 1.
     */
    private TableRow buildValueRow(AdStats adStats2) {
        List<String> buildRow = AdStats.buildRow(adStats2, this.adType, this.shareType);
        TableRow tableRow = new TableRow(this.context);
        int childCount = ((TableRow) this.headerTable.getChildAt(0)).getChildCount();
        int i = 0;
        while (i < childCount) {
            int column = i + 1;
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(this.columnWidths[column], -1);
            layoutParams.setMargins(2, 0, 0, 2);
            TextView createDataCell = createDataCell(buildRow.get(i));
            createDataCell.setMaxLines(1);
            createDataCell.setGravity(21);
            createDataCell.setEllipsize(TextUtils.TruncateAt.END);
            createDataCell.setPadding(10, 10, 10, 10);
            tableRow.addView(createDataCell, layoutParams);
            i = column;
        }
        return tableRow;
    }

    /**
     * Returns null for null or empty stats. If an exception occurs it is logged and the list built
     * so far is returned.
     */
    private List<String> computeSummary() {
        List<String> arrayList = null;
        try {
            if (this.adStats == null) {
                return null;
            }
            if (this.adStats.size() == 0) {
                return null;
            }
            arrayList = new ArrayList<>();
            long clicks = 0;
            long impressions = 0;
            long price = 0;
            long conversations = 0;
            long views = 0;
            long views25 = 0;
            long views50 = 0;
            long views75 = 0;
            long views100 = 0;
            long views30s = 0;
            long reach = 0;
            long charged = 0;
            // Each accumulator adds up the AdStats field named on its line over all rows, in long
            // arithmetic.
            for (AdStats adStats2 : this.adStats) {
                clicks += adStats2.viewCount;
                impressions += adStats2.clickCount;
                price += adStats2.shareCount;
                conversations += adStats2.duration;
                views += adStats2.startTime;
                views25 += adStats2.total;
                views50 += adStats2.playCount;
                views75 += adStats2.likeCount;
                views100 += adStats2.commentCount;
                views30s += adStats2.downloadCount;
                reach += adStats2.endTime;
                charged += adStats2.installCount;
            }
            // VIDEO yields 13 values and other types 8, one per header after the first and in
            // header order; sortByColumn uses the same column order.
            switch (this.adType) {
                case VIDEO:
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(clicks)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(impressions)));
                    // A derived column computed from the two summed columns before it, not summed
                    // row by row.
                    arrayList.add(PercentUtils.formatPercent(clicks, impressions));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(views)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(views25)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(views50)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(views75)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(views100)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(views30s)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(reach)));
                    arrayList.add(PercentUtils.formatPercentFloat(impressions, reach));
                    // Price columns are not shown for shared ads
                    if (!this.shareType.equals("shared")) {
                        arrayList.add(NumberFormatUtils.formatOrDash(PercentUtils.formatRatio(price, charged)));
                        arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(price)));
                    } else {
                        // For shared ads both price columns get the same resource string instead
                        // of numbers, keeping the list the same length as the header row.
                        arrayList.add(this.context.getString(R.string.zad__tv_default_text_1));
                        arrayList.add(this.context.getString(R.string.zad__tv_default_text_1));
                    }
                    break;
                default:
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(clicks)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(impressions)));
                    arrayList.add(PercentUtils.formatPercent(clicks, impressions));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(conversations)));
                    arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(reach)));
                    arrayList.add(PercentUtils.formatPercentFloat(impressions, reach));
                    if (!this.shareType.equals("shared")) {
                        arrayList.add(NumberFormatUtils.formatOrDash(PercentUtils.formatRatio(price, charged)));
                        arrayList.add(NumberFormatUtils.formatOrDash(String.valueOf(price)));
                    } else {
                        arrayList.add(this.context.getString(R.string.zad__tv_default_text_1));
                        arrayList.add(this.context.getString(R.string.zad__tv_default_text_1));
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return arrayList;
    }

    /**
     * Corner and header rows sit in separate tables, so their heights are matched by hand: the
     * shorter one is raised to the taller height. Example: corner 120 px and header 90 px give
     * headerHeight 120 and a header row resized to 120. On a tie the header row is resized.
     */
    private void alignHeaderRows() {
        TableRow cornerRow = (TableRow) this.cornerTable.getChildAt(0);
        TableRow headerRow = (TableRow) this.headerTable.getChildAt(0);
        int cornerRowHeight = measureHeight(cornerRow);
        int headerRowHeight = measureHeight(headerRow);
        TableRow shorterRow = cornerRowHeight >= headerRowHeight ? headerRow : cornerRow;
        this.headerHeight = cornerRowHeight <= headerRowHeight ? headerRowHeight : cornerRowHeight;
        setRowHeight(shorterRow, this.headerHeight);
    }

    /**
     * For each status/value row pair, the shorter row is raised to the taller one's height.
     * dataRowHeight ends as the last pair's height and also sizes the footer. With no rows it
     * keeps its previous value.
     */
    void alignDataRows() {
        int childCount = this.statusTable.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TableRow rowToResize = (TableRow) this.statusTable.getChildAt(i);
            TableRow valueRow = (TableRow) this.valueTable.getChildAt(i);
            int statusRowHeight = measureHeight(rowToResize);
            int valueRowHeight = measureHeight(valueRow);
            if (statusRowHeight >= valueRowHeight) {
                rowToResize = valueRow;
            }
            if (statusRowHeight <= valueRowHeight) {
                statusRowHeight = valueRowHeight;
            }
            this.dataRowHeight = statusRowHeight;
            setRowHeight(rowToResize, this.dataRowHeight);
        }
        applyRowHeight(this.dataRowHeight);
    }

    /**
     * Footer rows are 85% of a data row: a data row of 80 px gives 68 px footers.
     */
    private void applyRowHeight(int i) {
        int footerHeight = (i * 85) / 100;
        setRowHeight((TableRow) this.footerCornerTable.getChildAt(0), footerHeight);
        setRowHeight((TableRow) this.footerTable.getChildAt(0), footerHeight);
    }

    // A single-cell row gets the height directly; otherwise only the first cell that is not the tallest is resized
    private void setRowHeight(TableRow tableRow, int i) {
        // The height given to a cell excludes its vertical margins: a target of 100 with top
        // margin 1 and bottom margin 2 sets 97.
        int childCount = tableRow.getChildCount();
        if (tableRow.getChildCount() == 1) {
            TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) tableRow.getChildAt(0).getLayoutParams();
            layoutParams.height = i - (layoutParams.bottomMargin + layoutParams.topMargin);
            return;
        }
        for (int index = 0; index < childCount; index++) {
            TableRow.LayoutParams layoutParams2 = (TableRow.LayoutParams) tableRow.getChildAt(index).getLayoutParams();
            if (!isTallestChild(tableRow, index)) {
                layoutParams2.height = i - (layoutParams2.bottomMargin + layoutParams2.topMargin);
                return;
            }
        }
    }

    /**
     * Re-measures every child on each call. Only a strictly greater height replaces the current
     * maximum, so a tie goes to the earliest child; when all heights are 0 the index stays -1 and
     * no child counts as tallest.
     */
    private boolean isTallestChild(TableRow tableRow, int index) {
        int childCount = tableRow.getChildCount();
        int tallestIndex = -1;
        int maxHeight = 0;
        for (int i = 0; i < childCount; i++) {
            int measureHeight = measureHeight(tableRow.getChildAt(i));
            if (maxHeight < measureHeight) {
                tallestIndex = i;
                maxHeight = measureHeight;
            }
        }
        return tallestIndex == index;
    }

    /**
     * Expects headers and stats ordered as computeSummary and sortByColumn assume for adType, with
     * the first header for the frozen column.
     */
    public void setData(List<String> list, List<AdStats> list2, CustomSwipeRefreshLayout customSwipeRefreshLayout, AdConstants.AdType adType2, String shareType) {
        // Lists are created once, then cleared and refilled. refreshRows keeps working on the same
        // instances, and the caller's lists are not kept.
        if (this.sortTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so an older sort cannot replace
            // the stats loaded here.
            this.sortTask.cancel(false);
        }
        if (this.headers == null || this.adStats == null) {
            this.headers = new ArrayList<>();
            this.adStats = new ArrayList<>();
        }
        this.adType = adType2;
        this.shareType = shareType;
        this.swipeRefreshLayout = customSwipeRefreshLayout;
        this.headers.clear();
        this.adStats.clear();
        this.headers.addAll(list);
        this.adStats.addAll(list2);
        // Sized here and filled during setupLayout. computeSummary must run first because
        // setupLayout builds the footer from footerValues.
        this.columnWidths = new int[this.headers.size()];
        this.footerValues = computeSummary();
        setupLayout();
    }

    // Resets every sort header except the one with the given tag
    void refreshSortHeaders(String selectedTag) {
        try {
            // Cell 0 lives in the corner table and cells 1..n in the header table, so the header
            // index is shifted down by one. Cells that are not a FrameLayout holding a
            // SortHeaderView are skipped.
            int cornerCount = ((TableRow) this.cornerTable.getChildAt(0)).getChildCount();
            int headerCount = ((TableRow) this.headerTable.getChildAt(0)).getChildCount();
            for (int i = 0; i < cornerCount + headerCount; i++) {
                View cell;
                if (i == 0) {
                    cell = ((TableRow) this.cornerTable.getChildAt(0)).getChildAt(0);
                } else {
                    cell = ((TableRow) this.headerTable.getChildAt(0)).getChildAt(i - 1);
                }
                if (!(cell instanceof FrameLayout) || ((FrameLayout) cell).getChildCount() == 0) {
                    continue;
                }
                View header = ((FrameLayout) cell).getChildAt(0);
                if (!(header instanceof SortHeaderView) || header.getTag().equals(selectedTag)) {
                    continue;
                }
                ((SortHeaderView) header).reset();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Returns the horizontal scroller wrapping the data table, which drives header and footer
     * through HorizontalSyncScrollView.
     */
    public HorizontalScrollView getChildScroll() {
        return this.valueHScroll;
    }

    public void setOnItemInteraction(ValueChangedListener valueChangedListener) {
        this.itemListener = valueChangedListener;
    }

    /**
     * Column i here is header index i, so columns 1 and up match footer value i - 1. Price columns
     * of shared ads and indexes outside the table return without sorting, leaving the current
     * order.
     */
    private void sortByColumn(int i, boolean ascending) {
        try {
            AdMetric adMetric;
            switch (this.adType) {
                case VIDEO:
                    switch (i) {
                        case 0:
                            adMetric = AdMetric.AD_NAME;
                            break;
                        case 1:
                            adMetric = AdMetric.AD_CLICK;
                            break;
                        case 2:
                            adMetric = AdMetric.AD_IMPRESSION;
                            break;
                        case 3:
                            adMetric = AdMetric.AD_CTR;
                            break;
                        case 4:
                            adMetric = AdMetric.VIEW_TIMES;
                            break;
                        case 5:
                            adMetric = AdMetric.VIEW_25;
                            break;
                        case 6:
                            adMetric = AdMetric.VIEW_50;
                            break;
                        case 7:
                            adMetric = AdMetric.VIEW_75;
                            break;
                        case 8:
                            adMetric = AdMetric.VIEW_100;
                            break;
                        case 9:
                            adMetric = AdMetric.VIEW_30S;
                            break;
                        case 10:
                            adMetric = AdMetric.REACH;
                            break;
                        case 11:
                            adMetric = AdMetric.FREQUENCY;
                            break;
                        case 12:
                            if (this.shareType.equals("shared")) {
                                return;
                            }
                            adMetric = AdMetric.AD_AVERAGE_PRICE;
                            break;
                        case 13:
                            if (this.shareType.equals("shared")) {
                                return;
                            }
                            adMetric = AdMetric.AD_PRICE;
                            break;
                        default:
                            return;
                    }
                    break;
                default:
                    switch (i) {
                        case 0:
                            adMetric = AdMetric.AD_NAME;
                            break;
                        case 1:
                            adMetric = AdMetric.AD_CLICK;
                            break;
                        case 2:
                            adMetric = AdMetric.AD_IMPRESSION;
                            break;
                        case 3:
                            adMetric = AdMetric.AD_CTR;
                            break;
                        case 4:
                            adMetric = AdMetric.CONVERSATION;
                            break;
                        case 5:
                            adMetric = AdMetric.REACH;
                            break;
                        case 6:
                            adMetric = AdMetric.FREQUENCY;
                            break;
                        case 7:
                            if (this.shareType.equals("shared")) {
                                return;
                            }
                            adMetric = AdMetric.AD_AVERAGE_PRICE;
                            break;
                        case 8:
                            if (this.shareType.equals("shared")) {
                                return;
                            }
                            adMetric = AdMetric.AD_PRICE;
                            break;
                        default:
                            return;
                    }
                    break;
            }
            loadSortedStats(ascending, adMetric);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void loadSortedStats(final boolean ascending, final AdMetric adMetric) {
        try {
            // The background thread sorts this copy, not adStats, which the UI thread may clear
            // and refill meanwhile.
            final ArrayList<AdStats> snapshot = new ArrayList<>(adStats);
            if (sortTask != null) {
                sortTask.cancel(false);
            }
            // Runs on the thread pool executor; the previous task was cancelled above, so only
            // this task's result is applied.
            sortTask = new AsyncTask() {
                protected ArrayList<AdStats> sortInBackground(Void... voidArr) {
                    return AdRepository.getInstance().sortAdReports(snapshot, ascending, adMetric);
                }

                // Runs on the UI thread via onPostExecute. A null or empty result leaves the
                // current rows untouched; otherwise the shared list is refilled in place and only
                // the data rows are rebuilt.
                protected void handleSortedStats(ArrayList<AdStats> arrayList) {
                    super.onPostExecute(arrayList);
                    if (arrayList != null && arrayList.size() != 0) {
                        adStats.clear();
                        adStats.addAll(arrayList);
                        refreshRows();
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return sortInBackground((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object obj) {
                    handleSortedStats((ArrayList) obj);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0, so this returns the view's natural
     * height regardless of the current layout.
     */
    private int measureHeight(View view) {
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }

    private int measureWidth(View view) {
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }

    /**
     * Index 0 is fixed to cornerWidth; every other index takes the natural width of header cell i
     * - 1. With 9 headers this fills indexes 0..8. Must run after the header rows exist and before
     * any row that reads columnWidths.
     */
    void getTableRowHeaderCellWidth() {
        int childCount = ((TableRow) this.cornerTable.getChildAt(0)).getChildCount() + ((TableRow) this.headerTable.getChildAt(0)).getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (i == 0) {
                this.columnWidths[i] = this.cornerWidth;
            } else {
                this.columnWidths[i] = measureWidth(((TableRow) this.headerTable.getChildAt(0)).getChildAt(i - 1));
            }
        }
    }

    /**
     * Returning true from these listeners swallows touches, so header, status column and footer
     * cannot be dragged directly; they still follow the data area through the sync scrollers.
     * Returning false lets them scroll normally. The data scroller is not affected.
     */
    public void setEnableHeaderScroll(boolean consumeTouch) {
        this.headerScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return consumeTouch;
            }
        });
        this.statusScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return consumeTouch;
            }
        });
        this.footerScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return consumeTouch;
            }
        });
    }

    // Keeps the header, data and footer columns scrolled together horizontally
    class HorizontalSyncScrollView extends HorizontalScrollView {
        public HorizontalSyncScrollView(Context context) {
            super(context);
        }

        /**
         * Header and footer each push their offset to the data and the other fixed row; the data
         * scroller pushes to both. Because scrollTo to the position a view already has does not
         * fire onScrollChanged again, the mirroring settles after one round.
         */
        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            String str = (String) getTag();
            HorizontalScrollView horizontalScrollView;
            if (str.equalsIgnoreCase("HSV_HEADER_TAG")) {
                AdsStatWithFooter.this.valueHScroll.scrollTo(left, 0);
                horizontalScrollView = AdsStatWithFooter.this.footerScroll;
            } else if (str.equalsIgnoreCase("HSV_FOOTER_TAG")) {
                AdsStatWithFooter.this.valueHScroll.scrollTo(left, 0);
                horizontalScrollView = AdsStatWithFooter.this.headerScroll;
            } else {
                AdsStatWithFooter.this.headerScroll.scrollTo(left, 0);
                horizontalScrollView = AdsStatWithFooter.this.footerScroll;
            }
            horizontalScrollView.scrollTo(left, 0);
        }
    }

    // Mirrors vertical scrolling between the status column and the data table; pull-to-refresh is allowed only at the top
    class VerticalSyncScrollView extends ScrollView {
        public VerticalSyncScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            ScrollView scrollView;
            if (((String) getTag()).equalsIgnoreCase("SV_HEADER_TAG")) {
                scrollView = AdsStatWithFooter.this.valueScroll;
            } else {
                scrollView = AdsStatWithFooter.this.statusScroll;
            }
            // Only the vertical offset is mirrored. Pull-to-refresh turns on only when top is 0
            // and this view's top edge lies below its parent's top: top 0 with getTop 120 allows
            // it, top 40 does not.
            scrollView.scrollTo(0, top);
            Logger.debug("tag", "Top " + getTop() + " t " + top);
            if (getTop() <= top || top != 0) {
                AdsStatWithFooter.this.swipeRefreshLayout.setAllowRefresh(false);
            } else {
                AdsStatWithFooter.this.swipeRefreshLayout.setAllowRefresh(true);
            }
        }
    }
}
