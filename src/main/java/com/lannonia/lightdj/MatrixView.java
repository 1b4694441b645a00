/*
 * Draws a palette's MatrixTheme as a grid of filled cells inside a 5 px margin, with white 4 px
 * outlines over any selected cells. The grid size in cells comes from layout attributes and is
 * read once in the constructor. regenerateMatrix must supply a palette before anything is drawn.
 * onDraw then copies the theme's matrix into a field that getCellAtLocation reads, so cell lookups
 * work only after a draw with a theme. The selected list is handed in and read by reference, under
 * synchronized methods that lock the view while onDraw locks the list object.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MatrixView extends View {

    private MatrixCell[][] matrix;
    private int matrixW;
    private int matrixH;

    private Palette palette;
    private ArrayList<MatrixCell> selectedList = new ArrayList<>();
    private Paint paint = new Paint();
    private RectF rect = new RectF();
    private boolean regenerateArray = true;

    public MatrixView(Context context, AttributeSet attrs) {
        super(context, attrs); //When views are inflated, they use their constructor to create.

        // initialize the styleable array...
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MatrixView);

        // extract the attributes (specified in the layout xml) we defined in the styleable xml
        matrixH = a.getInt(0, 6);
        matrixW = a.getInt(1, 6);

        // TypedArray instances are pooled by the framework and must be recycled after use.
        a.recycle();

    }

    public void regenerateMatrix(Palette updatedPalette) {
        // A palette without a theme gets one built before it is stored, and invalidate then
        // schedules onDraw to paint it.
        if (updatedPalette.getMatrixTheme() == null) {
            updatedPalette.regenerateMatrixTheme();
        }
        this.palette = updatedPalette;
        invalidate();
    }

    public MatrixCell getCellAtLocation(int x, int y) {
        // matrix is set only in onDraw, so before a draw with a theme this throws
        // NullPointerException; x is the first array index.
        return matrix[x][y];
    }

    /**
     * Returns the live list, so callers can see and change what onDraw outlines.
     */
    synchronized public ArrayList<MatrixCell> getSelectedList() {
        return selectedList;
    }

    synchronized public void clearSelectedCellsList() {
        selectedList.clear();
        invalidate();
    }

    synchronized public void setSelectedCells(ArrayList<MatrixCell> selectedList) {
        // Stores the caller's list itself, so the caller's later edits show on the next draw.
        this.selectedList = selectedList;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // get the available width and height of view
        int boxWidth = getWidth();
        int boxHeight = getHeight();

        if (this.palette != null) {

            //Fill the rect with colors...
            MatrixTheme matrixTheme = palette.getMatrixTheme();
            if (matrixTheme != null) {

                // True only until the first draw that reaches a theme; the call stores the palette
                // again and invalidates once more, so one extra redraw follows.
                if (this.regenerateArray) {
                    regenerateMatrix(this.palette);
                }

                matrix = matrixTheme.matrix;

                //Each cell gets an equal share of the box, minus a 5px margin...
                float cellW = (float) (boxWidth - 10) / matrixW;
                float cellH = (float) (boxHeight - 10) / matrixH;
                // The outer index runs to the theme's height and the inner to its width, used as
                // matrix[col][row], while the screen size per cell comes from the view's matrixW
                // and matrixH rather than the theme.
                for (int col = 0; col < matrixTheme.height; ++col) {
                    for (int row = 0; row < matrixTheme.width; ++row) {
                        MatrixCell cell = matrix[col][row];
                        int color = cell.getDisplayableColor();
                        float left = (col * cellW) + 5;
                        float top = (row * cellH) + 5;
                        rect.set(left, top, left + cellW, top + cellH);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(color);
                        canvas.drawRect(rect, paint);
                    }
                }

                //Draw the selection
                synchronized (selectedList) {
                    //Cells that match these coordinates...
                    for (MatrixCell cell : selectedList) {
                        if (cell != null) {
                            // Outlines use the cell's own x and y, scaled by the same cell size as
                            // the fill, and are drawn after all fills so they sit on top.
                            float left = (cell.x * cellW) + 5;
                            float top = (cell.y * cellH) + 5;
                            rect.set(left, top, left + cellW, top + cellH);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(4);
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(rect, paint);
                        }
                    }
                }

                this.regenerateArray = false;
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public int getMatrixW() {
        return matrixW;
    }

    public int getMatrixH() {
        return matrixH;
    }
}
