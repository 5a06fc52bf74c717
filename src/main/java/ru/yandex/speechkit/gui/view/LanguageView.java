/*
 * Horizontal language picker: one child LinearLayout holds an item per language, and the selected
 * item is kept centred by moving that container's x. Callers run initialize, which sets languages,
 * then the selection, then defers the offsets to the next layout pass, and then onResume once to
 * highlight the starting item. containerOffsets holds, per index, the container x that centres
 * that item. Taps, drags and flings each set currentPosition and animate x from its present value
 * to that offset, while updateItemsView scales and recolours the items near the centre.
 */
package ru.yandex.speechkit.gui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.util.FloatProperty;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.gui.ResourceRegistery;
import ru.yandex.speechkit.gui.SupportedLanguage;

public class LanguageView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = LanguageView.class.getSimpleName();

    private LinearLayout container;
    private ResourceRegistery R;
    /**
     * Float width of one item in pixels; it is also the distance over which an item's highlight
     * fades from full to none.
     */
    private float itemWidth;

    private View.OnClickListener onLanguageClickListener;
    private List<Float> containerOffsets;
    private List<SupportedLanguage> languages;

    /**
     * Downward shift of the title when its item is fully centred.
     */
    private int textTranslation;
    private int disabledTextColor;

    /**
     * Makes onResume apply the starting highlight only once.
     */
    private boolean isInit;
    /**
     * Set by the gesture listener; onInterceptTouchEvent uses both flags to take the ACTION_UP
     * that ends a drag without a fling.
     */
    private boolean isFling;
    private boolean isScrolling;

    /**
     * Index into both languages and containerOffsets: the selected item and the target of any
     * running animation.
     */
    private int currentPosition;
    private float startPosition;
    private float endPosition;
    private float animationProgress;

    private ObjectAnimator mCurrentAnimator;
    /**
     * Lets ObjectAnimator drive animate() with a progress from 0 to 1 instead of a view property;
     * get reports the last progress applied.
     */
    private FloatProperty<LanguageView> animateProperty = new FloatProperty<LanguageView>("animateProperty") {
        @Override
        public void setValue(LanguageView object, float value) {
            object.animate(value);
        }

        @Override
        public Float get(LanguageView object) {
            return object.animationProgress;
        }
    };

    float maxFlingVelocity;

    public LanguageView(Context context) {
        super(context);

        animationProgress = 0;
        init(context);
    }

    public LanguageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        animationProgress = 0;
        init(context);
    }

    private void init(final Context context) {
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

        R = ResourceRegistery.getInstance();
        textTranslation = getResources().getDimensionPixelSize(R.get("dimen", "ysk_language_item_text_margin_top"));
        disabledTextColor = Color.parseColor("#DDDDDD");
        itemWidth = getResources().getDimension(R.get("dimen", "ysk_language_item_width"));
    }

    /**
     * The order matters: selectLanguage looks the language up in the list that setLanguages
     * stores, and the offsets need both the list size and currentPosition.
     */
    public void initialize(final List<SupportedLanguage> languages, final SupportedLanguage selected,
                           final View.OnClickListener onLanguageClickListener, final int width) {
        this.onLanguageClickListener = onLanguageClickListener;
        setLanguages(languages);
        selectLanguage(selected);
        onConfigurationChanged(width);
    }

    public void setOnLanguageClickListener(final View.OnClickListener onLanguageClickListener) {
        this.onLanguageClickListener = onLanguageClickListener;
    }

    /**
     * Calls made during a running animation are ignored. The start x and target offset are
     * captured once, so a duration of 0 simply snaps to the target.
     */
    private void startAnimation(long duration) {
        if (!isAnimationRunning()) {
            this.startPosition = ViewHelper.getX(this.container);
            this.endPosition = containerOffsets.get(currentPosition);
            animationProgress = 0;

            this.mCurrentAnimator = ObjectAnimator.ofFloat(this, animateProperty, 0f, 1f);
            this.mCurrentAnimator.setDuration(duration);
            this.mCurrentAnimator.setInterpolator(new LinearInterpolator());
            this.mCurrentAnimator.start();
        }
    }

    private boolean isAnimationRunning() {
        return this.mCurrentAnimator != null && this.mCurrentAnimator.isRunning();
    }

    /**
     * Linear interpolation of x: start 400, end 0 and progress 0.25 give delta 100 and x 300.
     */
    private void animate(float progress) {
        animationProgress = progress;
        final float delta = (startPosition - endPosition) * progress;
        ViewHelper.setX(container, startPosition - delta);
        updateItemsView();
    }

    /**
     * Only items within one itemWidth of the centred position are updated. The ratio is 1 at the
     * centre and 0 a full item away: with itemWidth 200 and a gap of 50 it is 0.75.
     */
    private void updateItemsView() {
        final float offset = ViewHelper.getX(container);
        final int size = this.containerOffsets.size();
        for (int i = 0; i < size; i++) {
            final float delta = Math.abs(this.containerOffsets.get(i) - offset);
            if (delta > this.itemWidth) {
                continue;
            }
            float ratio = 1 - delta / this.itemWidth;
            setItemState((ViewHolder) container.getChildAt(i).getTag(), ratio);
        }
    }

    /**
     * Scales grow linearly with ratio, the icon from 1 to 1.4 and the title from 1 to 1.2, so a
     * ratio of 0.5 gives 1.2 and 1.1. The highlight switches on once the item is closer than half
     * an item to the centre.
     */
    private void setItemState(ViewHolder viewHolder, float ratio) {
        final float translation = textTranslation * ratio;
        final float iconScale = 1 + ((1.4f - 1) * ratio);
        final float textScale = 1 + ((1.2f - 1) * ratio);

        ViewHelper.setScaleX(viewHolder.icon, iconScale);
        ViewHelper.setScaleY(viewHolder.icon, iconScale);

        ViewHelper.setTranslationY(viewHolder.title, translation);
        ViewHelper.setScaleX(viewHolder.title, textScale);
        ViewHelper.setScaleY(viewHolder.title, textScale);

        viewHolder.setSelected(ratio > 0.5f);
    }

    /**
     * Null selects the first item; otherwise the position is the index that List.indexOf finds.
     */
    public void selectLanguage(final SupportedLanguage language) {
        if (language == null) {
            currentPosition = 0;
        } else {
            currentPosition = languages.indexOf(language);
        }
    }

    /**
     * The offsets are computed once, after the next layout pass, since the listener removes itself
     * on its first call; width is the visible width supplied by the caller.
     */
    public void onConfigurationChanged(final int width) {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LanguageView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Centers the selected item: with width 1000 and itemWidth 200 item 0 sits at
                // x=400, item 1 needs x=200, and so on.
                containerOffsets = getOffsets((width - itemWidth) / 2);
                ViewHelper.setX(container, containerOffsets.get(currentPosition));
            }
        });
    }

    /**
     * Offsets fall by itemWidth per index: with a base of 400 and itemWidth 200 they are 400, 200,
     * 0 and -200.
     */
    private List<Float> getOffsets(float currentChildOffset) {
        final List<Float> offsets = new ArrayList<Float>();
        offsets.add(currentChildOffset);
        for (int i = 1; i < languages.size(); i++) {
            offsets.add(currentChildOffset - i * itemWidth);
        }
        return offsets;
    }

    /**
     * Each item view gets its index as its id, which onClick reads back as the position. The local
     * itemWidth is the rounded pixel size and shadows the float field. The container is exactly
     * count times item width wide, and its sizes are set on the params the LinearLayout generated
     * during addView.
     */
    public void setLanguages(List<SupportedLanguage> languages) {
        removeAllViews();
        this.container = new LinearLayout(getContext());
        final Resources res = getResources();
        final ResourceRegistery R = ResourceRegistery.getInstance();
        this.languages = languages;

        int itemHeight = res.getDimensionPixelSize(R.get("dimen", "ysk_language_item_height"));
        int itemWidth = res.getDimensionPixelSize(R.get("dimen", "ysk_language_item_width"));

        int index = 0;
        for (SupportedLanguage language : languages) {
            View itemView = inflate(getContext(), R.get("layout", "ysk_layout_language_item"), null);
            itemView.setId(index++);
            ViewHolder holder = new ViewHolder(itemView);
            holder.container.setOnClickListener(this);
            holder.container.setTag(holder);
            holder.icon.setImageResource(language.getDrawableRes(R));
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.title.setText(language.getTitleRes(R));
            holder.title.setTextColor(disabledTextColor);

            container.addView(itemView);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            params.height = itemHeight;
            params.width = itemWidth;
        }

        int containerHeight = res.getDimensionPixelSize(R.get("dimen", "ysk_language_container_height"));
        container.setLayoutParams(new LinearLayout.LayoutParams(languages.size() * itemWidth, containerHeight));
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container);
    }

    /**
     * Ignored while animating. The duration is 300 ms per item travelled, so going from 0 to 3
     * takes 900 ms.
     */
    @Override
    public void onClick(View v) {
        if (!isAnimationRunning()) {
            final int selectedPosition = v.getId();
            if (currentPosition == selectedPosition) {
                onLanguageClickListener.onClick(v);
            } else {
                final int prevPos = currentPosition;
                currentPosition = selectedPosition;
                long duration = 300L * Math.abs(currentPosition - prevPos);
                startAnimation(duration);
            }
        }
    }

    /**
     * Needed because updateItemsView runs only during animation or dragging, so nothing highlights
     * the starting item until this is called; the item views must already exist.
     */
    public void onResume() {
        if (isInit) {
            //nothing
        } else {
            isInit = true;
            ViewHolder holder = (ViewHolder) container.getChildAt(currentPosition).getTag();
            setItemState(holder, 1f);
        }
    }

    public SupportedLanguage getLanguage() {
        return languages.get(currentPosition);
    }

    /**
     * The detector sees every event here, so onDown runs even when a child would take the tap. The
     * gesture is stolen once a scroll or fling is consumed, and on an ACTION_UP after a scroll
     * without a fling, so no child click fires after a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mGestureDetector.onTouchEvent(ev) || !isFling && isScrolling && ev.getAction() == MotionEvent.ACTION_UP;
    }

    /**
     * Touches are dropped while animating. An ACTION_UP the detector did not consume (no fling)
     * snaps to the item whose band holds the current x. Returning true keeps the rest of the
     * gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnimationRunning()) {
            return false;
        }
        if (!mGestureDetector.onTouchEvent(event)) {
            //Not consumed by a scroll or fling
            if (event.getAction() == MotionEvent.ACTION_UP) {
                currentPosition = getCurrentPositionByOffset();
                scrollToCurrentPosition();
            }
        }
        super.onTouchEvent(event);
        return true;
    }

    /**
     * The duration scales with the remaining distance: 100 px left with itemWidth 200 gives a
     * ratio of 0.5 and 150 ms.
     */
    private void scrollToCurrentPosition() {
        float currentOffset = ViewHelper.getX(container);
        float nextOffset = containerOffsets.get(currentPosition);
        float delta = Math.abs(currentOffset - nextOffset);
        float ratio = delta / itemWidth;
        scrollToCurrentPosition(ratio);
    }

    private void scrollToCurrentPosition(float timeRatio) {
        long duration = (long) (300.0f * timeRatio);
        startAnimation(duration);
    }

    /**
     * Each index owns the band from its offset minus half an item up to, but not including, its
     * offset plus half an item. With offsets 400 and 200 and itemWidth 200, x 310 falls in index
     * 0's band [300,500) and x 290 in index 1's. An x outside every band yields 0.
     */
    private int getCurrentPositionByOffset() {
        final float currentOffset = ViewHelper.getX(container);
        int pos = 0;
        for (int i = 0; i < containerOffsets.size(); i++) {
            final float offset = containerOffsets.get(i) - itemWidth / 2;
            if (currentOffset >= offset && currentOffset < offset + itemWidth) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * isSelected records the current highlight, so setSelected touches the background and colour
     * only when the state changes.
     */
    private class ViewHolder {
        boolean isSelected = false;
        ImageView icon;
        TextView title;
        View container;

        ViewHolder(View container) {
            icon = (ImageView) container.findViewById(R.get("id", "language_icon"));
            title = (TextView) container.findViewById(R.get("id", "language_title"));
            this.container = container;
        }

        public void setSelected(boolean isSelect) {
            if (isSelected && !isSelect) {
                // A resource id of 0 removes the icon background.
                icon.setBackgroundResource(0);
                title.setTextColor(disabledTextColor);
            } else if (!isSelected && isSelect) {
                icon.setBackgroundResource(R.get("drawable", "ysk_selected_language_background"));
                title.setTextColor(Color.BLACK);
            }
            isSelected = isSelect;
        }
    }

    /**
     * Created in a field initializer, so it exists before the constructor body runs. A drag is
     * limited to one neighbour on each side of the item under the finger at down.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        private int leftPos;
        private int rightPos;
        private int currentPos;
        private boolean isFirstTouch;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll of a gesture fixes its direction. A positive distanceX lowers x
            // toward higher indices, so the upper bound becomes the starting item's own offset; a
            // negative one does the reverse. The drag then covers at most one item, one way.
            if (isFirstTouch) {
                if (distanceX >= 0) {
                    //From last to first
                    leftPos = currentPos;
                } else {
                    // From first to last
                    rightPos = currentPos;
                }
                isFirstTouch = false;
            }
            // Each step is clamped to itemWidth / 20, so with itemWidth 200 the container moves at
            // most 10 px per event.
            final float normalizeDist;
            if (distanceX > 0) {
                normalizeDist = Math.min(LanguageView.this.itemWidth / 20, distanceX);
            } else {
                normalizeDist = Math.max(-LanguageView.this.itemWidth / 20, distanceX);
            }
            final float newOffset = ViewHelper.getX(LanguageView.this.container) - normalizeDist;
            final float minOffset = LanguageView.this.containerOffsets.get(rightPos);
            final float maxOffset = LanguageView.this.containerOffsets.get(leftPos);
            // Dragging is limited to the neighbours found on down: offsets fall with index, so
            // rightPos (the next index) is the lower bound and leftPos (the previous index) the
            // upper.
            if (newOffset >= minOffset && newOffset < maxOffset) {
                ViewHelper.setX(LanguageView.this.container, newOffset);
                updateItemsView();
            }
            // Set even when the move was rejected by the bounds, so the up is still intercepted.
            LanguageView.this.isScrolling = true;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A negative velocityX moves toward the next index, a positive one toward the
            // previous. When no neighbour exists that way, the fling snaps to the band holding the
            // current x.
            if (velocityX < 0 && currentPos < rightPos) {
                // TO RIGHT
                currentPosition = rightPos;
            } else if (velocityX > 0 && currentPos > leftPos) {
                // TO LEFT
                currentPosition = leftPos;
            } else {
                currentPosition = getCurrentPositionByOffset();
            }
            // isFling stops onInterceptTouchEvent from also taking the following up.
            LanguageView.this.isFling = true;
            scrollToCurrentPosition();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Neighbours are clamped at the ends, so the first and last items use their own offset
            // as one bound.
            currentPos = getCurrentPositionByOffset();
            leftPos = currentPos > 0 ? currentPos - 1 : currentPos;
            rightPos = currentPos < LanguageView.this.languages.size() - 1 ? currentPos + 1 : currentPos;

            LanguageView.this.isScrolling = false;
            LanguageView.this.isFling = false;
            isFirstTouch = true;
            // Returning false leaves the down unconsumed, so children still receive it for taps.
            return false;
        }
    });
}
