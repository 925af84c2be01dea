/*
 * Draws a black frame over the whole view. The frame is a RoundRectShape with square outer corners
 * and a 1-pixel inset hole whose corners have a 6-pixel radius, so only the ring between outer
 * edge and hole is painted.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

/**
 * UI Widget for drawing the frame around a contact photo
 */
public class ContactPhotoFrame extends View 
{
    /**
     * Built once in the constructor and redrawn on every onDraw.
     */
    private ShapeDrawable mRoundedRectDrawable;

    public ContactPhotoFrame(Context context, AttributeSet set)
    {
        super(context, set);
        
            float[] linearRadii = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            float[] roundedRadii = {6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f };
            
            // The 1-pixel inset on every side makes the ring 1 pixel thick along the edges, and
            // thicker at the corners where the rounded hole curves away.
            RectF inset = new RectF(1.0f, 1.0f, 1.0f, 1.0f);
            mRoundedRectDrawable = new ShapeDrawable(new RoundRectShape(linearRadii, inset, roundedRadii));
            mRoundedRectDrawable.getPaint().setColor(context.getResources().getColor(android.R.color.black));
            mRoundedRectDrawable.getPaint().setAlpha(255);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The bounds are reset on each draw so the frame follows the view's current size.
        Rect bounds = new Rect();
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = getWidth();
        bounds.bottom = getHeight();
        mRoundedRectDrawable.setBounds(bounds);
        mRoundedRectDrawable.draw(canvas);
    }
 }
