/*
 * Shows one custom phrase by inflating a layout into this frame and putting the phrase's text into
 * its text view, while keeping the PhraseData so callers can read it back.
 */
package com.caltavia.androidmagicball.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltavia.androidmagicball.R;
import com.caltavia.androidmagicball.model.PhraseData;

/**
 * View item representing a custom phrase
 */
public class CustomPhraseViewItem extends FrameLayout {

    private PhraseData phraseData;

    private TextView tvText;

    public CustomPhraseViewItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_custom_sug, this);
        // The lookup must follow the inflate call, because the text view only becomes a child of
        // this frame once the layout is inflated into it.
        tvText = findViewById(R.id.tv_custom_suggestion);
    }

    public PhraseData getPhraseData() {
        return phraseData;
    }

    /**
     * A null phraseData throws here, since its text is read right away.
     */
    public void setPhraseData(PhraseData phraseData) {
        this.phraseData = phraseData;
        tvText.setText(phraseData.text);
    }
}
