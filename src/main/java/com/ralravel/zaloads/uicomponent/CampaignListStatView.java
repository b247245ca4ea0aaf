/*
 * Draws a two-column statistics table with frozen panes. A corner cell sits top-left, a header row
 * scrolls sideways, a left column scrolls vertically and a body scrolls both ways. setDataSet
 * fixes two headers, copies the rows and rebuilds every view through layoutTables. Column widths
 * are measured from the header cells so the body cells line up under them. Row heights are then
 * matched between the left column and the body. Tags on the scroll views let each one mirror its
 * partner's offset, so the panes move together.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.IdGenerator;

import java.util.ArrayList;
import java.util.List;

public class CampaignListStatView extends RelativeLayout {
    private static final String TAG = CampaignListStatView.class.getSimpleName();
    /**
     * Static, so every instance shares the same ids; the RelativeLayout rules in addTablesToLayout
     * depend on them.
     */
    private static final int cornerTableId = IdGenerator.nextId();
    private static final int horizontalHeaderId = IdGenerator.nextId();
    private static final int verticalHeaderId = IdGenerator.nextId();
    private static final int verticalDataId = IdGenerator.nextId();
    private Context context = null;
    /**
     * These hold colour resource ids, not colours; they are resolved with ContextCompat.getColor
     * when cells are built.
     */
    private int dataCellColor = R.color.zad__colorPrimary,
            headerCellColor = R.color.zad__colorPrimaryDark;
    private List<String> headers = null;
    private List<List<String>> rows = null;
    /**
     * Index 0 is the corner column and index i is header cell i-1. setDataSet sizes it to the
     * header count, and it must be filled before rows are built.
     */
    int[] columnWidths = null;
    private HorizontalScrollView headerScroll, dataScroll;
    private ScrollView leftScroll, bodyScroll;

    private TableLayout cornerTable, headerTable, leftTable, dataTable;

    public CampaignListStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        layoutTables();
    }

    public CampaignListStatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        layoutTables();
    }

    /**
     * An unspecified spec gives the view's natural size, ignoring the parent's limits.
     */
    private int measureHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /**
     * Only element 0 of the row goes here, at the corner column's width, so the left column lines
     * up with the corner cell.
     */
    private TableRow buildLeftRow(List<String> rowData) {


        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(columnWidths[0], TableRow.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 2, 0, 0);


        TableRow tableRow = new TableRow(context);

        TextView cell = createDataCell(rowData.get(0));
        cell.setMaxLines(1);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setBackgroundColor(ContextCompat.getColor(context, R.color.zad__colorPrimary));
        cell.setPadding(20, 20, 20, 20);
        tableRow.addView(cell, layoutParams);
        return tableRow;
    }

    /**
     * Stretches the shorter row to newHeight, less the cell's vertical margins. For example, 62
     * with margins 2 and 0 gives 60. For wider rows it resizes the first cell that isTallestCell
     * does not report as tallest, then stops.
     */
    private void setRowHeight(TableRow row, int newHeight) {
        int cellCount = row.getChildCount();

        // Single-column row: resize its only cell
        if (row.getChildCount() == 1) {
            TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) row.getChildAt(0).getLayoutParams();
            layoutParams.height = newHeight - (layoutParams.topMargin + layoutParams.bottomMargin);
            return;
        }
        for (int i = 0; i < cellCount; i++) {
            if (!isTallestCell(row, i)) {
                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) row.getChildAt(i).getLayoutParams();
                layoutParams.height = newHeight - (layoutParams.topMargin + layoutParams.bottomMargin);
                return;
            }
        }

    }

    private int measureWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /**
     * Builds one cell per header cell from element i+1 of the row, so each row needs at least
     * headers.size() entries. A shorter row throws, and layoutTables catches it, leaving the table
     * partly filled.
     */
    private TableRow buildDataRow(List<String> rowData) {
        TableRow tableRow = new TableRow(context);
        TableRow row = (TableRow) headerTable.getChildAt(0);
        int cellCount = row.getChildCount();


        // Populate each row with cells.
        for (int i = 0; i < cellCount; i++) {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(columnWidths[i + 1], TableRow.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(2, 2, 0, 0);

            TextView cell = createDataCell(rowData.get(i + 1));
            cell.setMaxLines(1);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(10, 10, 10, 10);
            tableRow.addView(cell, layoutParams);
        }
        return tableRow;
    }

    /**
     * Every call discards and recreates all tables and scroll views. References returned earlier
     * by getChildScroll, and touch listeners from setEnableHeaderScroll, then belong to views no
     * longer shown.
     */
    private void layoutTables() {
        removeAllViews();
        createTables();
        assignIds();
        assignTags();

        headerScroll.addView(headerTable);
        leftScroll.addView(leftTable);
        bodyScroll.addView(dataScroll);
        dataScroll.addView(dataTable);
        addTablesToLayout();
        setBackgroundColor(Color.WHITE);
        try {
            // At construction there is no data yet, so only the empty scaffold is added.
            if (rows == null || headers == null || rows.size() == 0 || headers.size() == 0)
                return;

            addCornerRow();
            addHeaderRow();


            // Widths are measured after the header exists and before populateRows, because
            // buildLeftRow and buildDataRow read columnWidths.
            syncCornerHeight();
            getTableRowHeaderCellWidth();
            populateRows();
            syncRowHeights();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ties keep the earliest index because the comparison is strict. If every cell measures 0
     * high, the index stays -1 and no cell counts as tallest.
     */
    private boolean isTallestCell(TableRow row, int cellIndex) {
        int tallestCellIndex = -1;
        int tallestCellHeight = 0;
        int cellCount = row.getChildCount();
        boolean isTallest = false;

        for (int i = 0; i < cellCount; i++) {
            int cellHeight = measureHeight(row.getChildAt(i));

            if (tallestCellHeight < cellHeight) {
                tallestCellIndex = i;
                tallestCellHeight = cellHeight;
            }
        }

        if (tallestCellIndex == cellIndex) {
            isTallest = true;
        }

        return isTallest;
    }

    /**
     * The two horizontal views mirror each other, and so do the two vertical ones. dataScroll sits
     * inside bodyScroll, so the body scrolls both ways.
     */
    private void createTables() {
        // Create the table
        this.cornerTable = new TableLayout(context);
        this.headerTable = new TableLayout(context);
        this.leftTable = new TableLayout(context);
        this.dataTable = new TableLayout(context);

        // Create the scroll views that will scroll the table.
        // The scroll views scroll in one direction and put together create a scroll pane effect.
        this.headerScroll = new HorizontalScrollSync(context);
        this.dataScroll = new HorizontalScrollSync(context);
        this.leftScroll = new VerticalScrollSync(context);
        this.bodyScroll = new VerticalScrollSync(context);


        // Use this to remove the over scroll effect
        headerScroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        dataScroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        leftScroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        bodyScroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        // Hide the scroll bars
        headerScroll.setHorizontalScrollBarEnabled(false);
        dataScroll.setHorizontalScrollBarEnabled(false);
        leftScroll.setVerticalScrollBarEnabled(false);
        bodyScroll.setVerticalScrollBarEnabled(false);

        // Set background colors
        cornerTable.setBackgroundColor(Color.GREEN);
        headerScroll.setBackgroundColor(Color.LTGRAY);
    }

    private void assignIds() {
        cornerTable.setId(cornerTableId);
        headerScroll.setId(horizontalHeaderId);
        leftScroll.setId(verticalHeaderId);
        bodyScroll.setId(verticalDataId);
    }

    private void assignTags() {
        headerScroll.setTag("HSV_HEADER_TAG");
        dataScroll.setTag("HSV_DATA_TAG");
        leftScroll.setTag("SV_HEADER_TAG");
        bodyScroll.setTag("SV_DATA_TAG");
    }

    /**
     * The corner has no rules and sits top-left. The header goes right of the corner, the left
     * column below it, and the body right of the left column and below the header.
     */
    private void addTablesToLayout() {
        RelativeLayout.LayoutParams headerScrollParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerScrollParams.addRule(RelativeLayout.RIGHT_OF, cornerTable.getId());

        RelativeLayout.LayoutParams leftScrollParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftScrollParams.addRule(RelativeLayout.BELOW, cornerTable.getId());

        RelativeLayout.LayoutParams bodyScrollParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyScrollParams.addRule(RelativeLayout.RIGHT_OF, leftScroll.getId());
        bodyScrollParams.addRule(RelativeLayout.BELOW, headerScroll.getId());

        addView(cornerTable);
        addView(headerScroll, headerScrollParams);
        addView(leftScroll, leftScrollParams);
        addView(bodyScroll, bodyScrollParams);
    }

    private void addCornerRow() {
        cornerTable.addView(buildCornerRow());
    }

    private void addHeaderRow() {
        headerTable.addView(buildHeaderRow());
    }

    /**
     * The corner cell carries headers[0], so buildHeaderRow starts from index 1.
     */
    private TableRow buildCornerRow() {
        TableRow tableRow = new TableRow(context);
        TextView cell = createHeaderCell(headers.get(0));
        cell.setMaxLines(1);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setBackgroundColor(ContextCompat.getColor(context, headerCellColor));
        cell.setPadding(20, 20, 20, 20);
        tableRow.addView(cell);

        return tableRow;
    }

    /**
     * These cells use the data colour resource, while the corner uses the header colour.
     */
    private TableRow buildHeaderRow() {
        TableRow tableRow = new TableRow(context);

        int headerCellCount = headers.size();

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(2, 0, 0, 0);

        for (int i = 0; i < headerCellCount - 1; i++) {
            TextView cell = createHeaderCell(headers.get(i + 1));
            cell.setLayoutParams(layoutParams);
            cell.setMaxLines(1);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setBackgroundColor(ContextCompat.getColor(context, dataCellColor));
            cell.setPadding(20, 20, 20, 20);
            tableRow.addView(cell);

        }
        return tableRow;
    }

    /**
     * Left and data rows are added in pairs, so row i of each table holds the same record, which
     * syncRowHeights relies on.
     */
    private void populateRows() {
        for (List<String> rowData : rows) {
            TableRow leftRow = buildLeftRow(rowData);
            TableRow tableRow = buildDataRow(rowData);
            leftRow.setBackgroundColor(Color.LTGRAY);
            tableRow.setBackgroundColor(Color.LTGRAY);
            leftTable.addView(leftRow);
            dataTable.addView(tableRow);
        }
    }

    /**
     * The pair is measured and the shorter row is stretched to the taller one. For example, left
     * 50 and data 62 means the left row's cell is set to 62 - 2 = 60.
     */
    private void syncRowHeights() {
        int rowCount = leftTable.getChildCount();

        for (int i = 0; i < rowCount; i++) {
            TableRow leftRow = (TableRow) leftTable.getChildAt(i);
            TableRow tableRow = (TableRow) dataTable.getChildAt(i);

            int leftHeight = measureHeight(leftRow);
            int rowHeight = measureHeight(tableRow);
            TableRow shortRow = leftHeight < rowHeight ? leftRow : tableRow;
            setRowHeight(shortRow, Math.max(leftHeight, rowHeight));
        }
    }

    TextView createDataCell(String text) {
        TextView textView = new TextView(context);

        textView.setBackgroundColor(Color.WHITE);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(10, 10, 10, 10);
        return textView;
    }

    /**
     * Same matching as syncRowHeights, applied to the single corner row and the header row.
     */
    void syncCornerHeight() {
        TableRow cornerRow = (TableRow) cornerTable.getChildAt(0);
        TableRow headerRow = (TableRow) headerTable.getChildAt(0);
        int cornerHeight = measureHeight(cornerRow);
        int headerHeight = measureHeight(headerRow);
        TableRow shortRow = cornerHeight < headerHeight ? cornerRow : headerRow;
        setRowHeight(shortRow, Math.max(cornerHeight, headerHeight));
    }

    TextView createHeaderCell(String text) {
        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.WHITE);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(10, 10, 10, 10);
        return textView;
    }

    public HorizontalScrollView getChildScroll() {
        return dataScroll;
    }

    /**
     * Corner cell count plus header cell count is 1 + 1 = 2, which equals the length setDataSet
     * gives columnWidths.
     */
    void getTableRowHeaderCellWidth() {
        int cornerChildCount = ((TableRow) cornerTable.getChildAt(0)).getChildCount();
        int headerChildCount = ((TableRow) headerTable.getChildAt(0)).getChildCount();

        int cellCount = cornerChildCount + headerChildCount;

        for (int i = 0; i < cellCount; i++) {
            if (i == 0) {
                columnWidths[i] = measureWidth(((TableRow) cornerTable.getChildAt(0)).getChildAt(i));
            } else {
                columnWidths[i] = measureWidth(((TableRow) headerTable.getChildAt(0)).getChildAt(i - 1));
            }
        }
    }

    /**
     * The row list is copied by addAll, so later changes to the caller's outer list are not shown.
     * A null argument throws here, outside the try in layoutTables.
     */
    public void setDataSet(List<List<String>> rows) {
        if (headers == null || this.rows == null) {
            headers = new ArrayList<>();
            this.rows = new ArrayList<>();
        }
        this.headers.clear();
        this.rows.clear();
        headers.add(context.getString(R.string.zad__sh_campaign_name));
        headers.add(context.getString(R.string.zad__sh_result));
        this.rows.addAll(rows);

        columnWidths = new int[headers.size()];
        layoutTables();
    }

    /**
     * Returning true consumes touches, so a disabled header and left column ignore drags but still
     * follow the body through the scroll sync. Call this after setDataSet, since layoutTables
     * replaces these views.
     */
    public void setEnableHeaderScroll(final boolean enable) {
        headerScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !enable;
            }
        });
        leftScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !enable;
            }
        });
    }

    /**
     * The tags set in assignTags must be present before any scroll, or the String cast in
     * onScrollChanged fails.
     */
    class HorizontalScrollSync extends HorizontalScrollView {

        public HorizontalScrollSync(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // The header drives the data view and the other way round. View.scrollTo does nothing
            // when the offset is already equal, so the echo back to the source stops at once.
            HorizontalScrollView scrollView = (((String) getTag()).equalsIgnoreCase("HSV_HEADER_TAG")) ? dataScroll
                    : headerScroll;

            // Scroll the other horizontal scroll view the same amount
            scrollView.scrollTo(l, 0);
        }
    }

    /**
     * Mirrors vertical offsets between the left column and the body the same way.
     */
    class VerticalScrollSync extends ScrollView {

        public VerticalScrollSync(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            ScrollView scrollView = (((String) getTag()).equalsIgnoreCase("SV_HEADER_TAG")) ? bodyScroll
                    : leftScroll;

            // Scroll the other scroll view the same amount
            scrollView.scrollTo(0, t);
        }
    }


}
