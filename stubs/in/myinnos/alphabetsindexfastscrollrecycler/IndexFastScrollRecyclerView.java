// Stand-in for the alphabet fast-scroll RecyclerView of the "alphabetsindexfastscrollrecycler"
// library (in.myinnos), which no registry serves: when the adapter is a SectionIndexer it draws the
// sections as a letter column on the right, and a touch on that column scrolls to the section.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * Draws the adapter's SectionIndexer sections as evenly spaced text in a right-hand column. A
 * touch in that column picks a section by its height and scrolls to that section's position.
 * Unlike the library, no XML attributes are read, so width, text size and colour stay fixed.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float columnWidth;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        columnWidth = 20 * density;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private Object[] sections() {
        return getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = sections();
        if (sections == null || sections.length == 0) {
            return;
        }
        float rowHeight = (float) getHeight() / sections.length;
        float x = getWidth() - columnWidth / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), x, rowHeight * i + (rowHeight + paint.getTextSize()) / 2, paint);
        }
    }

    private boolean inColumn(MotionEvent event) {
        return event.getX() >= getWidth() - columnWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN;
        return (down && inColumn(event) && sections() != null) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = sections();
        if (sections == null || sections.length == 0 || !inColumn(event)) {
            return super.onTouchEvent(event);
        }
        int section = (int) (event.getY() * sections.length / getHeight());
        section = Math.max(0, Math.min(sections.length - 1, section));
        scrollToPosition(((SectionIndexer) getAdapter()).getPositionForSection(section));
        return true;
    }
}
