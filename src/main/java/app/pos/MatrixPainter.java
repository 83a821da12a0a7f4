/*
 * Draws one receipt element onto a canvas at a fixed vertical offset, with source cast by mode to
 * a PixelMask or a ReceiptLayout.
 */
package app.pos;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MatrixPainter implements CanvasDrawer { public final Paint paint; public final float yOffset; public final Object source;
    public final int mode;
    public MatrixPainter(Object source,float yOffset,Paint paint,int mode){this.mode=mode;this.source=source;this.yOffset=yOffset;this.paint=paint;}
    // Mode 0 draws a 48x48 pixel mask, any other mode a dashed line across the receipt width.
    @Override public void draw(Canvas canvas){switch(mode){
    // Each set cell becomes a 0.375-unit square from x 6, so 48 cells span 18 units; dashes are 3
    // long every 5, the last clipped at contentWidth.
    case 0: for(int row=0; row<48; row++) { for(int x=0; x<48; x++) { if(((PixelMask)source).isPixelSet(x,row)) { canvas.drawRect(6+x*0.375f, yOffset+row*0.375f, 6+(x+1)*0.375f, yOffset+(row+1)*0.375f, paint); } } } break;default:for(float x=6;x<((ReceiptLayout)source).contentWidth;x+=5)canvas.drawLine(x,yOffset,Math.min(x+3f,((ReceiptLayout)source).contentWidth),yOffset,paint);break;}} }
