/*
 * Drives a swipe-to-reveal delete button for RecyclerView rows, using ItemTouchHelper callbacks
 * and touch listeners it puts on the list. During a swipe, onChildDraw installs a listener that,
 * on release past the button width, switches to RIGHT_VISIBLE, makes rows unclickable and swaps in
 * a tap listener. convertToAbsoluteDirection and clearView then keep the row from finishing the
 * swipe or snapping back. onDraw is not an ItemTouchHelper override, so the button is painted, and
 * mButton set for hit-testing, only when the list's drawing code calls it.
 */
package com.draratix.control.controller;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;

/**
 * Swiping an editable row (view type 1) to the left reveals a delete button on its right side;
 * tapping that button calls onRightClicked with the row's position, any other tap closes it.
 */
public class SwipeController extends ItemTouchHelper.Callback {
    /**
     * Converted by buttonWidth to pixels; at density 2.0 the button is 192 px wide.
     */
    private static final float BUTTON_WIDTH_DP = 96;

    private final SwipeControllerActions mActions;
    private ButtonsState mButtonsState = ButtonsState.GONE;
    /**
     * Set by the swipe touch listener on release or cancel, and read by convertToAbsoluteDirection
     * when ItemTouchHelper asks where the row should go.
     */
    private boolean mSwipeBack;
    /**
     * Bounds painted by the last onDraw, in the list's coordinates. It stays null until the button
     * is first drawn.
     */
    private RectF mButton;
    private RecyclerView.ViewHolder mCurrentViewHolder;

    public SwipeController(SwipeControllerActions actions) {
        mActions = actions;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only view type 1 moves, and only to the left. Other rows get no flags, so they can be
        // neither swiped nor dragged.
        return viewHolder.getItemViewType() == 1 ? makeMovementFlags(0, ItemTouchHelper.LEFT) : 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Drag reordering is never enabled, so a move is always refused.
        return false;
    }

    /**
     * Nothing is removed here; rows are deleted only through onRightClicked.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // A released row springs back instead of being swiped away; the button stays drawn.
        if (mSwipeBack) {
            // Returning 0 stops the release from completing the swipe. mSwipeBack stays set only
            // while the button shows, so later calls also return 0 until the tap listener clears
            // it.
            mSwipeBack = mButtonsState != ButtonsState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (mButtonsState == ButtonsState.RIGHT_VISIBLE) {
                // While the button shows, the row is held at least a button width to the left. At
                // density 2.0, a dX of -50 becomes -192.
                dX = Math.min(dX, -buttonWidth(recyclerView));
            } else {
                // The listener is replaced on every frame, so its captured dX is the latest offset
                // when the finger lifts.
                setTouchListener(recyclerView, viewHolder, dX);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Remembered so onDraw knows which row to paint the button beside.
        mCurrentViewHolder = viewHolder;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The row stays moved aside while its button shows.
        if (mButtonsState == ButtonsState.GONE) {
            // Skipping the reset while the button shows leaves the row translated. The tap
            // listener calls this again after setting GONE, so the row then resets.
            super.clearView(recyclerView, viewHolder);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Any other action, such as a move, clears the flag, so only a lift or cancel
                // counts as a release.
                mSwipeBack = action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP;
                // Left swipes give a negative dX, so the row must pass the negative width. With a
                // 192 px button, dX -200 opens it and -150 does not.
                if (mSwipeBack && dX < -buttonWidth(recyclerView)) {
                    mButtonsState = ButtonsState.RIGHT_VISIBLE;
                    setItemsClickable(recyclerView, false);
                    setTapListener(recyclerView, viewHolder);
                }
                // Returning false lets ItemTouchHelper keep receiving the gesture.
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTapListener(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The listener removes itself on the first lift, so one tap closes the button
                    // whether or not it hit it.
                    recyclerView.setOnTouchListener(null);
                    setItemsClickable(recyclerView, true);
                    mSwipeBack = false;
                    // The hit test runs before the state is reset. The event's coordinates and
                    // mButton both come from the list's own coordinates.
                    boolean onButton = mButton != null && mButton.contains(event.getX(), event.getY());
                    mButtonsState = ButtonsState.GONE;
                    mCurrentViewHolder = null;
                    clearView(recyclerView, viewHolder);
                    // The position is read at tap time, and NO_POSITION, such as for a row already
                    // gone from the adapter, triggers no delete.
                    int position = viewHolder.getAdapterPosition();
                    if (onButton && position != RecyclerView.NO_POSITION) {
                        mActions.onRightClicked(position);
                    }
                }
                // Consuming every event while the button shows keeps the list from scrolling or
                // passing the touch on.
                return true;
            }
        });
    }

    /**
     * While the button shows, rows take no taps, so the tap reaches the list's touch listener.
     */
    private static void setItemsClickable(RecyclerView recyclerView, boolean clickable) {
        // Only children currently attached to the list are changed.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setClickable(clickable);
        }
    }

    private static float buttonWidth(View view) {
        return BUTTON_WIDTH_DP * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Paints the revealed button of the swiped row; nothing while no button is shown.
     */
    public void onDraw(Canvas c) {
        if (mCurrentViewHolder == null || mButtonsState != ButtonsState.RIGHT_VISIBLE) {
            return;
        }
        View item = mCurrentViewHolder.itemView;
        // The button spans the item's full height at its right end, where the swipe uncovered
        // space.
        mButton = new RectF(item.getRight() - buttonWidth(item), item.getTop(), item.getRight(), item.getBottom());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(item.getResources().getColor(R.color.swipe_delete));
        c.drawRect(mButton, paint);
        paint.setColor(Color.WHITE);
        // Text size is 16 scaled pixels, so it follows the user's font scale.
        paint.setTextSize(item.getResources().getDisplayMetrics().scaledDensity * 16);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text sits centred on the button.
        c.drawText(item.getContext().getString(R.string.delete_button), mButton.centerX(),
                mButton.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
