/*
 * Hosts one of several caption renderers inside a single Android view and forwards caption data,
 * layout geometry, styling and draw calls to whichever renderer matches the current caption type
 * code and closed-caption mode. setCaptionType, or setData when the type code is 1, creates the
 * renderer for code 20/21, 17, 32/37 or 48. Each setter then switches on that code, with the 20/21
 * path acting only in mode 0 and the 17 path only in mode 1. setSafeArea and setCaptionRenderArea
 * turn the video rectangle into the area each renderer draws in, setData hands over caption
 * content, and onDraw paints the stored caption through the active renderer's own draw method. The
 * type code and mode are static fields, so every instance of this view reads and writes the same
 * pair.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * This class never adds its renderers as children, and onLayout places nothing. What appears on
 * screen comes from onDraw calling the active renderer's draw with this view's canvas.
 */
public class NexCaptionView extends ViewGroup{

    public static final String LOG_TAG = "NexCaptionViewer";
    /**
     * These edge attribute codes are instance fields, not static ones, so outside code can read
     * them only through an instance.
     */
    public final int CAPTION_EDGE_ATTR_NONE = 0;
    public final int CAPTION_EDGE_ATTR_DROP_SHADOW = 1;
    public final int CAPTION_EDGE_ATTR_RAISED = 2;
    public final int CAPTION_EDGE_ATTR_DEPRESSED = 3;
    public final int CAPTION_EDGE_ATTR_UNIFORM = 4;

    /**
     * Renderer fields are replaced, not reset, whenever setCaptionType or setData selects their
     * type. Styles applied to an earlier instance are lost and must be applied again after such a
     * switch.
     */
    private NexCaptionRendererForTimedText m_CaptionRendererForTimedText = null;
    private NexCaptionRendererForWebVTT    m_CaptionRendererForWebVTT = null;
    private NexCaptionRenderer m_CEA608Renderer = null;
    private NexEIA708CaptionView m_EIA708Renderer = null;
    /**
     * Holds the 708 byte-stream state. setData attaches it to the 708 renderer before feeding it
     * bytes, and it is always recreated together with that renderer.
     */
    private NexEIA708Struct m_EIA708CC = null;
    private boolean isEIA708Enable = false;
    /**
     * The last caption accepted by setData; onDraw draws nothing while it is null.
     */
    private NexClosedCaption m_caption = null;
    /**
     * Static, so it is shared by every NexCaptionView in the process: changing the type on one
     * view reroutes the dispatch in all of them. The value 1 makes setData pick the type from each
     * incoming caption's text type.
     */
    static private int m_captionType = 0;
    /**
     * Static like the type code. The value 0 enables the 20/21 path and 1 enables the 17 path; any
     * other value disables both.
     */
    static private int m_ccMode = 0;
    private int eia708ServiceNo = 0;
    private byte eia708Data[];
    private int eia708Len = 0;
    private int timedtextRegion[] = null;
    /**
     * Horizontal and vertical percentages; null means the whole given rectangle is used. Each
     * percentage is taken of half the video size and removed from both sides.
     */
    private float[] m_safeArea = null;

    private Context m_context = null;
    /**
     * A single LayoutParams object, wrap content in both directions, shared by every renderer this
     * view creates.
     */
    private ViewGroup.LayoutParams params = null;

    private byte[] m_byteData = null;
    private int m_serviceNO = 0;
    private int m_dataLen = 0;

    private static Canvas m_canvas = null;

    public NexCaptionView(Context context) {
        super(context);
        // A ViewGroup skips onDraw unless told that it draws.
        setWillNotDraw(false);

        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        m_context = context;

        // Only this one-argument constructor builds all renderers up front, so setters work before
        // setCaptionType is called. The other constructors leave the renderer fields null.
        m_CEA608Renderer = new NexCaptionRenderer(context, 10, 10);
        m_EIA708Renderer = new NexEIA708CaptionView(context);
        m_EIA708CC = new NexEIA708Struct();
        m_CaptionRendererForTimedText = new NexCaptionRendererForTimedText(context);
        m_CaptionRendererForWebVTT = new NexCaptionRendererForWebVTT(context);

        m_CEA608Renderer.setLayoutParams(params);
        m_EIA708Renderer.setLayoutParams(params);
        m_CaptionRendererForTimedText.setLayoutParams(params);
        m_CaptionRendererForWebVTT.setLayoutParams(params);
    }

    /**
     * Unlike the one-argument constructor, this one creates no renderers. setCaptionType or
     * setData must build the renderer for the active code before any setter or draw path reaches
     * it.
     */
    public NexCaptionView(Context context, AttributeSet attrs){
        super(context, attrs);
        setWillNotDraw(false);

        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        m_context = context;
    }

    /**
     * As the two-argument constructor; the safe area is kept as the percentages that
     * setCaptionRenderArea applies.
     */
    public NexCaptionView(Context context, AttributeSet attrs, int safeArea_x, int safeArea_y) {

        this(context, attrs);
        // Stored as given for every caption type, with ints widened to float. setSafeArea instead
        // sends the values for 20/21 in mode 0 to the renderer's borders.
        m_safeArea = new float[]{safeArea_x, safeArea_y};
    }

    /**
     * Stores the code and mode, then rebuilds only the renderer for that code: 20 or 21 in any
     * mode, 17 only when the mode is 1, 32 or 37, or 48. Other codes, including 1, create nothing,
     * which leaves setData to choose a renderer when the first caption arrives.
     */
    public void setCaptionType(int CaptionType, int CCMode) {
        m_captionType = CaptionType;
        m_ccMode = CCMode;

        if(m_captionType == 20 || m_captionType == 21) {
            m_CEA608Renderer = new NexCaptionRenderer(m_context, 10, 10);
            m_CEA608Renderer.setLayoutParams(params);
        } else if(m_captionType == 17) {
            if(m_ccMode == 1) {
                NexLog.d(LOG_TAG, "Init 708 struct setcaption");
                m_EIA708Renderer = new NexEIA708CaptionView(m_context);
                m_EIA708CC = new NexEIA708Struct();
                m_EIA708Renderer.setLayoutParams(params);
            }
        } else if(m_captionType == 32 || m_captionType == 37 ) {
            m_CaptionRendererForTimedText = new NexCaptionRendererForTimedText(m_context);
            m_CaptionRendererForTimedText.setLayoutParams(params);
        } else if(m_captionType == 48 ) {
            m_CaptionRendererForWebVTT = new NexCaptionRendererForWebVTT(m_context);
            m_CaptionRendererForWebVTT.setLayoutParams(params);
        }
    }

    /**
     * Stores the array by reference. setCaptionRenderArea reads indices 0 to 3 as left, top, width
     * and height and multiplies each by the view-to-source scale, so the array needs at least four
     * entries.
     */
    public void setTimedTextRegion(int[] region) {
        timedtextRegion = region;
    }

    /**
     * Reaches the 608 renderer without checking the type or mode. That renderer must already
     * exist, from the one-argument constructor or from a 20/21 selection.
     */
    public void setCEA608Mode(int mode) {
        m_CEA608Renderer.setMode(mode);
    }

    public void setEIA708Data(int serviceNO, byte[] Data, int Len) {
        eia708ServiceNo = serviceNO;
        eia708Data = Data;
        eia708Len = Len;
    }

    /**
     * Must follow setCaptionType, because the branch depends on the static type and mode. For
     * 20/21 in mode 0 the values become the 608 renderer's borders and m_safeArea stays {0, 0};
     * every other case keeps them as percentages for setCaptionRenderArea.
     */
    public void setSafeArea(int safeArea_x, int safeArea_y) {
        // A fresh array on every call replaces any value from the three-argument constructor. With
        // {0, 0}, setCaptionRenderArea computes no inset, the same result as the null case.
        m_safeArea = new float[2];
        m_safeArea[0] = 0.0f;
        m_safeArea[1] = 0.0f;

        if ( (m_captionType == 20 ||
                m_captionType == 21 ) &&
                m_ccMode == 0) {
            m_CEA608Renderer.setM_border_X(safeArea_x);
            m_CEA608Renderer.setM_border_Y(safeArea_y);
        } else {
            m_safeArea[0] = safeArea_x;
            m_safeArea[1] = safeArea_y;
        }
    }

    /**
     * vWidth and vHeight, offset by left and top, describe the rectangle to draw in. svWidth and
     * svHeight only enter the scale and are passed on to the timed-text and WebVTT renderers. Call
     * this after setCaptionType and setSafeArea, because both the inset and the chosen renderer
     * depend on them.
     */
    public void setCaptionRenderArea(int vWidth, int vHeight, int svWidth, int svHeight, int left, int top) {

        int fixedLeft = 0;
        int fixedTop = 0;
        int fixedvWidth = 0;
        int fixedvHeight = 0;

        NexLog.d(LOG_TAG, "Call setCaptionRenderArea. left: " + left + " / top: " + top);
        NexLog.d(LOG_TAG, "Call setCaptionRenderArea. vWidth: " + vWidth + " / vHeight: " + vHeight);

        if(m_safeArea != null) {
            // The inset is the percentage of half the size, and the integer halving happens first.
            // Example: vWidth 1920, left 0 and an x value of 10 give 960 * 0.10 = 96, so fixedLeft
            // is 96.
            fixedLeft = left + (int)((vWidth / 2) * (m_safeArea[0] / 100.0f));
            fixedTop = top + (int)((vHeight / 2) * (m_safeArea[1] / 100.0f));

            NexLog.d(LOG_TAG, "Call setCaptionRenderArea. fixedLeft: " + fixedLeft + " / fixedTop: " + fixedTop);

            // Removes the inset from both sides, which keeps the area centred: 1920 - 96 * 2 =
            // 1728. Percentages above 100 make the resulting size negative.
            fixedvWidth = vWidth - (fixedLeft - left) * 2;
            fixedvHeight = vHeight - (fixedTop - top) * 2;

            NexLog.d(LOG_TAG, "Call setCaptionRenderArea. fixedvWidth: " + fixedvWidth + " / fixedvHeight: " + fixedvHeight);

        } else {
            fixedLeft = left;
            fixedTop = top;
            fixedvWidth = vWidth;
            fixedvHeight = vHeight;
        }

        // View pixels per source pixel, measured against the source's larger side. Example:
        // fixedvWidth 1728 over a 1280x720 source gives 1728 / 1280 = 1.35. This is float
        // division, so a 0x0 source yields infinity or NaN rather than an exception.
        float scale = (float) (fixedvWidth) / (float) (Math.max(svHeight,svWidth));

        NexLog.d(LOG_TAG, "Call setCaptionRenderArea. caption type: " + m_captionType);
        NexLog.d(LOG_TAG, "Call setCaptionRenderArea. caption scale: " + scale);

        // Runs for any caption type once a region has been set and a timed-text renderer exists,
        // not only for codes 32 and 37.
        if (timedtextRegion != null && m_CaptionRendererForTimedText != null) {

            NexLog.d(LOG_TAG, "Call setCaptionRenderArea. timedtextRegion = " + timedtextRegion);

            // Starts at zero, so the check below always replaces it with scale. The text box
            // therefore uses the same ratio that is handed to the renderer.
            float defaultScale = 0.0f;

            if (defaultScale <= 0.0f) {
                defaultScale = scale;
            }

            m_CaptionRendererForTimedText.setScaleRatio(scale);
            // Each term is truncated on its own. Example: region {10, 20, 100, 50}, scale 1.35,
            // fixedLeft 96 and fixedTop 0 give left 96 + 13 = 109, top 27, right 109 + 135 = 244
            // and bottom 27 + 67 = 94.
            Rect textBoxOnLayout = new Rect(fixedLeft + (int)(timedtextRegion[0] * defaultScale),
                    fixedTop + (int)(timedtextRegion[1] * defaultScale),
                    fixedLeft + (int)(timedtextRegion[0] * defaultScale) + (int)(timedtextRegion[2] * defaultScale),
                    fixedTop + (int)(timedtextRegion[1] * defaultScale) + (int)(timedtextRegion[3] * defaultScale));

            NexLog.d(LOG_TAG, "Call setCaptionRenderArea. caption textBox: " + textBoxOnLayout);
            m_CaptionRendererForTimedText.setTextBoxOnLayout(textBoxOnLayout);
        }

        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    // Uses the raw rectangle and ignores m_safeArea. For this type, setSafeArea
                    // routes the margins to the renderer's borders instead.
                    m_CEA608Renderer.setRenderArea(left, top, vWidth, vHeight);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    NexLog.d(LOG_TAG, "Call setCaptionRenderArea EIA708 ");
                    m_EIA708Renderer.setDisplayArea(fixedLeft, fixedTop, fixedvWidth, fixedvHeight);
                }
                break;
            // Code 32 is not listed here, so a renderer selected by 32 receives only the scale and
            // text box set above.
            case 37:
                m_CaptionRendererForTimedText.setVideoSizeInformation(fixedvWidth, fixedvHeight, svWidth, svHeight, fixedLeft, fixedTop);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setVideoSizeInformation(fixedvWidth, fixedvHeight, svWidth, svHeight, fixedLeft, fixedTop);
                break;
            default:
                break;
        }
    }

    /**
     * Same routing as the other style setters: 20/21 only in mode 0, 17 only in mode 1, 32 and 37
     * to the timed-text renderer, and 48 to WebVTT. Any other code, including 1 before setData
     * resolves it, drops the call.
     */
    public void setFGCaptionColor(NexClosedCaption.CaptionColor fgColor, int opacity) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setFGCaptionColor(fgColor, opacity);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setFGCaptionColor(fgColor, opacity);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setFGCaptionColor(fgColor, opacity);
                break;
            case 37:
                m_CaptionRendererForTimedText.setFGCaptionColor(fgColor, opacity);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setFGCaptionColor(fgColor, opacity);
                break;
            default:
                break;
        }
    }

    /**
     * Background colour follows the same routing, and the opacity is forwarded unchanged to
     * whichever renderer is active.
     */
    public void setBGCaptionColor(NexClosedCaption.CaptionColor bgColor, int opacity) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setBGCaptionColor(bgColor, opacity);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setBGCaptionColor(bgColor, opacity);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setBGCaptionColor(bgColor, opacity);
                break;
            case 37:
                m_CaptionRendererForTimedText.setBGCaptionColor(bgColor, opacity);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setBGCaptionColor(bgColor, opacity);
                break;
            default:
                break;
        }
    }

    /**
     * The 708 renderer receives only the colour and width, so opacity has no effect on that path.
     */
    public void setCaptionStroke(NexClosedCaption.CaptionColor strokeColor, int opacity, float strokeWidth) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setCaptionStroke(strokeColor, strokeWidth);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setCaptionStroke(strokeColor,opacity, strokeWidth);
                break;
            case 37:
                m_CaptionRendererForTimedText.setCaptionStroke(strokeColor, opacity, strokeWidth);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setCaptionStroke(strokeColor, opacity, strokeWidth);
            default:
                break;
        }
    }

    public void setCaptionWindowColor(NexClosedCaption.CaptionColor windowColor, int opacity) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setWindowColor(windowColor, opacity);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setCaptionWindowColor(windowColor, opacity);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setCaptionWindowColor(windowColor, opacity);
                break;
            case 37:
                m_CaptionRendererForTimedText.setCaptionWindowColor(windowColor, opacity);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setCaptionWindowColor(windowColor, opacity);
                break;
            default:
                break;
        }
    }

    public void setDefaultFontSize(float fontSize) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * The 608, 708 and WebVTT renderers receive the size truncated to an int, so 15.9 becomes 15.
     * The timed-text renderer gets the float unchanged.
     */
    public void changeFontSize(float fontSize) {
        switch (m_captionType) {
            case 20:
            case 21:
                if (m_ccMode == 0) {
                    m_CEA608Renderer.changeTextSize((int)fontSize);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.changeFontSize((int)fontSize);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setFontSize(fontSize);
                break;
            case 37:
                m_CaptionRendererForTimedText.setFontSize(fontSize);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setTextSize((int)fontSize);
            default:
                break;
        }
    }

    /**
     * There is no case for code 48, so this flag never reaches the WebVTT renderer.
     */
    public void setBold(boolean isBold) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setBold(isBold);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setBold(isBold);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setBold(isBold);
                break;
            case 37:
                m_CaptionRendererForTimedText.setBold(isBold);
                break;
            default:
                break;
        }
    }

    /**
     * Normalises the inputs before dispatch: a null colour becomes BLACK and a negative opacity
     * becomes 255. Values above 255 pass through untouched.
     */
    public void setShadow(boolean isShadow, NexClosedCaption.CaptionColor color, int opacity) {
        if(color == null)
        {
            color = NexClosedCaption.CaptionColor.BLACK;
        }

        if(opacity < 0)
        {
            opacity = 255;
        }

        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setShadowWithColor(isShadow, color, opacity);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setShadowWithColor(isShadow, color, opacity);
                }
                break;
            case 32:
            case 37:
                m_CaptionRendererForTimedText.setShadowWithColor(isShadow, color, opacity);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setShadowWithColor(isShadow,color, opacity);
                break;
            default:
                break;
        }
    }

    /**
     * All four typefaces go to the active renderer together. A renderer created later by a type
     * change has not received them, so they must be set again.
     */
    public void setFonts(Typeface normal, Typeface bold, Typeface italic, Typeface boldItalic) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setFonts(normal, bold, italic, boldItalic);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setFonts(normal, bold, italic, boldItalic);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setFonts(normal, bold, italic, boldItalic);
                break;
            case 37:
                m_CaptionRendererForTimedText.setFonts(normal, bold, italic, boldItalic);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setFonts(normal,bold, italic, boldItalic);
            default:
                break;
        }
    }

    public void setRaise(boolean isRaise) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setRaise(isRaise);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setRaise(isRaise);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setRaise(isRaise);
                break;
            case 37:
                m_CaptionRendererForTimedText.setRaise(isRaise);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setRaised(isRaise);
            default:
                break;
        }
    }

    public void setDepressed(boolean isDepressed) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setDepressed(isDepressed);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setDepressed(isDepressed);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setDepressed(isDepressed);
                break;
            case 37:
                m_CaptionRendererForTimedText.setDepressed(isDepressed);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setDepressed(isDepressed);
            default:
                break;
        }
    }

    public void setUniform(boolean isUniform) {
        switch (m_captionType){
            case 20:
            case 21:
                if(m_ccMode == 0){
                    m_CEA608Renderer.setUniform(isUniform);
                }
                break;
            case 17:
                if(m_ccMode == 1){
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setUniform(isUniform);
                break;
            case 37:
                m_CaptionRendererForTimedText.setUniform(isUniform);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setUniform(isUniform);
            default:
                break;
        }
    }

    public void resetEdgeEffect() {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {

                    m_CEA608Renderer.resetEdgeEffect();
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.resetEdgeEffect();
                }
                break;
            case 32:
            case 37:
                m_CaptionRendererForTimedText.resetEdgeEffect();
                break;
            case 48:
                m_CaptionRendererForWebVTT.resetEdgeEffect();
            default:
                break;
        }
    }

    /**
     * Acts only on the renderer that exists now. Renderers are rebuilt when the type changes, so
     * call this after setCaptionType or the first setData, not before.
     */
    public void initCaptionStyle() {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.initCaptionStyle();
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.initCaptionStyle();
                }
                break;
            case 32:
            case 37:
                m_CaptionRendererForTimedText.initCaptionStyle();
                break;
            case 48:
                m_CaptionRendererForWebVTT.initCaptionStyle();
            default:
                break;
        }
    }

    /**
     * The specular value is forwarded as a float with no range check in this class.
     */
    public void setEmbossSpecular(float specular) {
        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0) {
                    m_CEA608Renderer.setEmbossSpecular(specular);
                }
                break;
            case 17:
                if(m_ccMode == 1) {
                    m_EIA708Renderer.setEmbossSpecular(specular);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setEmbossSpecular(specular);
                break;
            case 37:
                m_CaptionRendererForTimedText.setEmbossSpecular(specular);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setEmbossSpecular(specular);
            default:
                break;
        }
    }

    /**
     * The blur radius is forwarded unchanged, with no range check here.
     */
    public void setEmbossBlurRadius(float blurRadius) {
        switch (m_captionType) {
            case 20:
            case 21:
                if (m_ccMode == 0) {
                    m_CEA608Renderer.setEmbossBlurRadius(blurRadius);
                }
                break;
            case 17:
                if (m_ccMode == 1) {
                    m_EIA708Renderer.setEmbossBlurRadius(blurRadius);
                }
                break;
            case 32:
                m_CaptionRendererForTimedText.setEmbossBlurRadius(blurRadius);
                break;
            case 37:
                m_CaptionRendererForTimedText.setEmbossBlurRadius(blurRadius);
                break;
            case 48:
                m_CaptionRendererForWebVTT.setEmbossBlurRadius(blurRadius);
            default:
                break;
        }
    }

    /**
     * Returns 0 when a renderer accepted the caption and 1 otherwise. With code 1 it first
     * resolves the type from the caption, builds that renderer and writes the caption's code into
     * the static field. Later calls on any instance therefore skip detection and stay on that
     * type.
     */
    public int setData(NexClosedCaption clcData){

        // Example: with code 1 and mode 0, caption text type 20 builds a 608 renderer and sets the
        // code to 20. Text type 17 in mode 0 matches no branch and returns 1 without storing the
        // caption.
        if(m_captionType == 1) {

            NexLog.d(LOG_TAG, "Call setData general - caption type: " + clcData.getTextType());

            if ((clcData.getTextType() == 20 ||
                    clcData.getTextType() == 21) && m_ccMode == 0) {
                m_CEA608Renderer = new NexCaptionRenderer(m_context, 10, 10);
                m_CEA608Renderer.setLayoutParams(params);

                m_captionType = clcData.getTextType();

            } else if (clcData.getTextType() == 17 && m_ccMode == 1) {
                NexLog.d(LOG_TAG, "Init 708 struct");
                m_EIA708Renderer = new NexEIA708CaptionView(m_context);
                m_EIA708CC = new NexEIA708Struct();
                m_EIA708Renderer.setLayoutParams(params);

                m_captionType = clcData.getTextType();

            } else if(clcData.getTextType() == 32
                    || clcData.getTextType() == 37) {
                m_CaptionRendererForTimedText = new NexCaptionRendererForTimedText(m_context);
                m_CaptionRendererForTimedText.setLayoutParams(params);

                m_captionType = clcData.getTextType();

            } else if(clcData.getTextType() == 48 ) {
                m_CaptionRendererForWebVTT = new NexCaptionRendererForWebVTT(m_context);
                m_CaptionRendererForWebVTT.setLayoutParams(params);

                m_captionType = clcData.getTextType();
            } else {
                return 1;
            }
        }

        // Stored before the dispatch. Even when the switch below ends at return 1, the caption is
        // kept and onDraw will try to draw it.
        m_caption = clcData;

        NexLog.d(LOG_TAG, "Call setData. caption type: " + m_captionType);

        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0){
                    NexLog.d(LOG_TAG, "Call setData to 608 caption type");
                    m_CEA608Renderer.SetData(m_caption);
                    return 0;
                }
                break;
            case 17:
                if(m_ccMode == 1) {

                    NexLog.d(LOG_TAG, "Call setData to eia708 caption type");

                    // Attached on every call, because the block above may have just recreated both
                    // the struct and the renderer.
                    m_EIA708Renderer.setEIA708CC(m_EIA708CC);

                    // The bytes come from the caption's own CEA708 fields. The result is 0 only if
                    // the struct accepts the stream; otherwise the method returns 1.
                    if (m_EIA708CC.SetSourceByteStream(clcData.mCEA708ServiceNO, clcData.mCEA708Data, clcData.mCEA708Len)) {
                        return 0;
                    }
                }
                break;
            case 32:
            case 37:
                m_CaptionRendererForTimedText.setData(m_caption);
                return 0;
            case 48:
                m_CaptionRendererForWebVTT.setData(m_caption);
                return 0;
            default:
                break;
        }

        return 1;
    }

    /**
     * Empties the active renderer's content but leaves m_caption set, so onDraw keeps dispatching
     * to that renderer. This method requests no redraw itself.
     */
    public void clear(){
        NexLog.d(LOG_TAG, "Call clear. caption type: " + m_captionType);

        switch (m_captionType){
            case 20:
            case 21:
                if(m_ccMode == 0){
                    m_CEA608Renderer.makeBlankData();
                }
                break;
            case 17:
                if(m_ccMode == 1){
                    m_EIA708Renderer.clearCaptionString();
                    // This is the same flag that onDraw sets after each 708 draw.
                    m_EIA708Renderer.setValidateUpdate(true);
                }
                break;
            case 32:
            case 37:
                m_CaptionRendererForTimedText.clear();
                break;
            case 48:
                m_CaptionRendererForWebVTT.clear();
            default:
                break;
        }
    }

    /**
     * Runs only because the constructors call setWillNotDraw(false). It draws nothing until
     * setData has stored a caption, then calls the active renderer's draw on this view's canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        NexLog.d(LOG_TAG, "Call dispatchDraw.");

        if(m_caption == null) {
            return;
        }
        NexLog.d(LOG_TAG, "Call dispatchDraw. caption type: " + m_captionType + " / ccMode: " + m_ccMode);

        switch (m_captionType) {
            case 20:
            case 21:
                if(m_ccMode == 0){
                    NexLog.d(LOG_TAG,"invalidate 608 caption view");
                    m_CEA608Renderer.draw(canvas);
                }
                break;
            case 17:
                if(m_ccMode == 1){
                    NexLog.d(LOG_TAG,"Call dispatchDraw-eia708");
                    m_EIA708Renderer.draw(canvas);
                    m_EIA708Renderer.setValidateUpdate(true);
                }
                break;
            case 32:
            case 37:
                m_CaptionRendererForTimedText.draw(canvas);
                break;
            case 48:
                m_CaptionRendererForWebVTT.draw(canvas);
            default:
                break;
        }
    }

    /**
     * Required override of the abstract ViewGroup method. It lays out nothing, so any child added
     * to this group gets no position from it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }
}
