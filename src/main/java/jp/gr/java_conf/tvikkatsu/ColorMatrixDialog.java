/*
 * Shows a grid of color swatches in a dialog, passes the tapped color to a listener and then
 * closes. Layout is worked out in onWindowFocusChanged from the grid's measured width: column
 * count, row count and cell size, followed by an adapter refresh. Each cell's color comes only
 * from its position through getColor. Row 0 is a gray ramp from black to white. Each later row
 * uses one hue, with a darker half and a brighter half of rising saturation. When fewer than 6
 * columns fit, each logical row of 2*nCol colors wraps across two grid lines.
 */
package jp.gr.java_conf.tvikkatsu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

public class ColorMatrixDialog extends AppCompatDialog {
    private final int MAX_NCOL = 10;
    /**
     * One gray row plus 12 hue rows; getColor divides 360 degrees by 12, giving hues 0, 30, … 330.
     */
    private final int BASE_NROW = 13; // まず一行の色の数から決定
    private final int MULTI_ROW_CRITERIA = 6; // nCol < MULTI_ROW_CRITERIA の時2行にする
    /**
     * Both dp values are turned into pixels in the constructor by multiplying with the display
     * density.
     */
    private final int MIN_GRID_DP = 50;
    private final int GRID_SPACE_DP = 5;
    private final int HV_OFFSET = 1; // 彩度 1.0 に近い色の段数-1
    private final int LV_OFFSET = 1; // 彩度 0.0 に近い色の段数-1
    /**
     * HV and LV are the HSV value (brightness) that getColorH gives the two saturation groups.
     */
    private final double HV = 0.95; // 彩度が高い群の明度
    private final double LV = 0.75; // 彩度が低い群の明度
    private final boolean HV_ONLY = false;
    private LayoutInflater li;

    private OnColorChangedListener mListener;

    // Builder へのリスナーインタフェース
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    GridView gvColorMatrix;
    ColorMatrixAdapter adapter = new ColorMatrixAdapter();

    // Colorの表をgvColorMatrixに表示するためのアダプタ
    private class ColorMatrixAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Before onWindowFocusChanged runs, nCol is 1 and nRow is 13, so 13 cells are
            // reported.
            return nCol * nRow;
        }

        @Override
        public Object getItem(int position) {
            // No item objects exist; each cell's color is computed from its position by getColor.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each cell.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view may have shown another position, so its size and color are set again
            // on every call.
            if (view == null) {
                view = new View(getContext());
            }
            view.setLayoutParams(new AbsListView.LayoutParams(gridSize, gridSize));
            view.setBackgroundColor(getColor(position));
            return view;
        }
    }

    DisplayMetrics metrics;
    private int minGridSize;
    private int gridSpace;
    private int gridSize;
    private int nCol, nRow;

    AdapterView.OnItemClickListener gridOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // mListener is called without a null check, so the dialog must be built with a
            // listener.
            int color = getColor(position);
            mListener.colorChanged(color);
            ColorMatrixDialog.this.dismiss();
        }
    };

    Button bCancel;

    public ColorMatrixDialog(@NonNull Context context, OnColorChangedListener listener) {
        super(context);
        metrics = getContext().getResources().getDisplayMetrics();
        minGridSize = (int) (MIN_GRID_DP * metrics.density);
        gridSpace = (int) (GRID_SPACE_DP * metrics.density);
        // nCol and nRow start at 1 and 13, so the grid shows a single column until
        // onWindowFocusChanged sets the measured layout.
        gridSize = MAX_NCOL;
        nCol = 1;
        nRow = BASE_NROW;

        mListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // メイン画面の定義
        setContentView(R.layout.dialog_colormatrix);

        bCancel = (Button) findViewById(R.id.button_Cancel);
        gvColorMatrix = (GridView) findViewById(R.id.gridView_ColorMatrix);
        // The adapter is attached here, but the click listener is set only in
        // onWindowFocusChanged, after the cells have been sized.
        gvColorMatrix.setAdapter(adapter);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorMatrixDialog.this.dismiss();
            }
        });
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The width is known only after layout, which is why sizing happens here and not in
        // onCreate. It reruns on every focus change.
        int width = gvColorMatrix.getWidth();
        // Example: width 720 px at density 2 gives minGridSize 100 and gridSpace 10, so nCol = 720
        // / 110 = 6.
        nCol = width / (minGridSize + gridSpace);
        if (nCol > MAX_NCOL) nCol = MAX_NCOL; // 10列とする
        // Example: width 500 px at density 2 gives nCol 4, which is below 6, so nRow becomes 26
        // (104 cells): 13 logical rows of 8 colors.
        if (nCol < MULTI_ROW_CRITERIA) {
            nRow = BASE_NROW * 2; // ２行にする
        }
        gvColorMatrix.setNumColumns(nCol);
        gvColorMatrix.setHorizontalSpacing(gridSpace);
        gvColorMatrix.setVerticalSpacing(gridSpace);
        // Example: 720 / 6 - 10 = 110 px square cells, leaving room for the spacing.
        gridSize = (width / nCol) - gridSpace;
        gvColorMatrix.setOnItemClickListener(gridOnItemClickListener);
        // Adapterに更新を通知
        adapter.notifyDataSetChanged();
    }

    int getColor(int position) {
        int c_pos, r_pos, nc_actual, nr_actual;
        // Wide case, 6 columns: position 7 gives c_pos 1, r_pos 1, nc_actual 6, nr_actual 12.
        // Narrow case, 4 columns: c_pos and r_pos use 8 per logical row, and nr_actual = 26 / 2 -
        // 1 = 12.
        if (nCol >= MULTI_ROW_CRITERIA) {
            c_pos = position % nCol;
            r_pos = position / nCol;
            nc_actual = nCol;
            nr_actual = nRow - 1;
        } else {
            c_pos = position % (nCol * 2);
            r_pos = position / (nCol * 2);
            nc_actual = nCol * 2;
            nr_actual = (nRow / 2) - 1;
        }
        if (r_pos == 0) {
            // 白から黒までのグラデーション
            return Color.HSVToColor(new float[]{0.0f, 0.0f, (float) c_pos / (float) (nc_actual - 1)});
        } else {
            // r_pos 1 maps to hue 0; with nr_actual 12 each further row adds 30 degrees.
            float hue = 360.0f * (r_pos - 1) / nr_actual;
            return getColorH(c_pos, nc_actual - 1, hue);
        }

    }

    int getColorH(int c_pos, int max_pos, float h) {
        // The left half of a row gets low brightness and the right half high. Example with max_pos
        // 5: half is 3, c_pos 1 gives LV with max_s (5-1)/2 = 2, and c_pos 4 becomes 1 with HV and
        // max_s 5/2 = 2.
        int half = (max_pos + 1) / 2;
        double v;
        int max_s;
        if (c_pos >= half) {
            // 高彩度群に分類する
            v = HV;
            c_pos -= half;
            max_s = max_pos / 2;
        } else {
            // 低彩度群に分類する
            v = LV;
            max_s = (max_pos - 1) / 2;
        }
        // Saturation rises from 1/(max_s+1) to 1; with max_s 2, c_pos 0..2 give 1/3, 2/3 and 1.
        float s = (float) (c_pos + 1) / (max_s + 1);
        return Color.HSVToColor(new float[]{h, s, (float) v});
    }
}
