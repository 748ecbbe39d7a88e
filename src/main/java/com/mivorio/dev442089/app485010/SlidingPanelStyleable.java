package com.mivorio.dev442089.app485010;

/**
 * The styleable of AspectRatioImageView, as aapt generates it from res/values/attrs.xml.
 */
final class SlidingPanelStyleable {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    static final int AspectRatioImageView_adjust = R.styleable.AspectRatioImageView_adjust;
    static final int AspectRatioImageView_ratio_parent = R.styleable.AspectRatioImageView_ratio_parent;
    static final int AspectRatioImageView_width_ratio = R.styleable.AspectRatioImageView_width_ratio;
    static final int AspectRatioImageView_height_ratio = R.styleable.AspectRatioImageView_height_ratio;

    private SlidingPanelStyleable() {
    }
}
