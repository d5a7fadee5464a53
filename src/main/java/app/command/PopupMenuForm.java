/*
 * Builds and draws a centred modal dialog made of text blocks, links, input fields, a slider bar,
 * choice lists and a row of buttons, and sends key and pointer input to a CommandHandler. open
 * must run first. It wraps text, places every item, sizes and centres the dialog, builds an
 * OptionList request from the field and choice names when a URL is given, and appends one button
 * item per command after the content. paint draws the items by their type code and, as a side
 * effect, records whether the focused item is an input field. tick uses that flag for the caret
 * blink and also steps the horizontal scroll of an over-wide current choice. handleKey, the
 * pointer methods and release share selectedIndex, subIndex, inSubSelection and pressed to move
 * focus and fire button codes.
 */
package app.command;

import app.cache.MenuFactory;
import app.core.AppConfig;
import app.core.ItemList;
import app.model.CounterItem;
import app.model.Item;
import app.model.LinkItem;
import app.model.LinkedText;
import app.model.OptionList;
import app.model.SelectItem;
import app.model.TextNode;
import app.skin.SkinCache;
import app.text.Paginator;
import app.ui.Widget;
import app.util.ImageUtil;
import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Graphics;

import midlet.MkBookApp;

/**
 * Widget x and y hold the dialog's screen origin and item coordinates are relative to it. That is
 * why hit tests add this.x and this.y, and why clips are reset to (-x, -y) with the full screen
 * size.
 */
public final class PopupMenuForm extends Widget {
  /**
   * Static, so all dialogs share these three values; open assigns 8, 14 and 4, and until the first
   * open they are zero.
   */
  private static int margin;
  private static int topOffset;
  private static int rowGap;
  public OptionList request;
  public ItemList items;
  public String title;
  public String actionUrl;
  /**
   * Holds one code per button, in button order; release and handleKey index it from the end,
   * matching the buttons appended last to items.
   */
  private byte[] buttonCodes;
  private CommandHandler commandHandler;
  /**
   * Set to the last type 4 item seen during layout; a slider tap writes its formatted value into
   * this field's url.
   */
  public LinkItem inputField = null;
  public CounterItem progressItem = null;
  /**
   * Index into items of the focused item, or -1 when nothing has focus.
   */
  public int selectedIndex = -1;
  private int leftInset;
  private boolean selectedFocused;
  /**
   * tick cycles this through 0..4 while an input field has focus; paint shows the caret when it is
   * divisible by 4, so on values 0 and 4, two ticks out of five.
   */
  private int blinkCounter;
  private boolean highlightFlag;
  /**
   * Row within the focused SelectItem, or -1 outside any select.
   */
  private int subIndex = -1;
  private boolean inSubSelection;
  private boolean pressed;
  /**
   * -2 means no press was recorded; it differs from the -1 of selectedIndex so the two do not
   * match by default in release.
   */
  private int pressedIndex = -2;
  private int dragStartY;
  /**
   * scrollX is subtracted from the x of the current choice's text; tick adds scrollStep to it and
   * reverses the step at the bounds 0 and scrollLimit.
   */
  private int scrollX;
  private int scrollLimit;
  private int scrollStep = -3;
  private boolean scrolling;
  private boolean scrollable;
  /**
   * Pixel offset of the scrollable text block, kept between 0 and scrollRange minus viewRange by
   * handlePointer.
   */
  private int scrollOffset;
  /**
   * Full height of the wrapped text in item 1: its line count times one line pitch.
   */
  private int scrollRange;
  /**
   * thumbStart is the y of item 1, where the scroll track begins; viewRange is the visible height
   * of the text window.
   */
  private int thumbStart;
  private int viewRange;
  /**
   * Thumb length in pixels; 0 hides the scroll bar and also keeps paint from dividing by
   * scrollRange minus viewRange.
   */
  private int thumbSize;
  /**
   * Height of the button row, set by open to h_zhong plus 11.
   */
  private int itemHeight;
  /**
   * minGap pads the button row at each side; itemInset pads each button label on its left and
   * right.
   */
  private int minGap = 4;
  private int itemInset = 10;

  /**
   * The arguments are not used: the widget starts at zero size, hidden, with the full screen width
   * until open sets the real size.
   */
  public PopupMenuForm(int x, int y, int w, int h, int kind) {
    super(0, 0, 0, 0, 0);
    this.setVisible(false);
    this.width = ScreenSwitcher.screenWidth;
    this.commandHandler = new CommandHandler(this);
  }

  /**
   * Requires commands to be non-empty and buttonCodes to have at least as many entries. The passed
   * ItemList is kept as items and gets the buttons appended to it.
   */
  public final void open(ItemList itemList, String[] commands, byte[] buttonCodes, String url, String title) {
    this.thumbSize = 0;
    this.selectedIndex = -1;
    // A new dialog starts outside any select, whatever the last one was left in.
    this.inSubSelection = false;
    // a login dialog without a stored value also offers a register button
    if(commands[0].equals("登录") && (AppConfig.account == null || AppConfig.account.equals(""))) {
      // The extra command goes between the two original ones, with code 120. For example {A, B}
      // becomes {A, register, B}. This branch reads commands[1], so it needs at least two
      // commands.
      String[] loginCommands = new String[3];
      byte[] loginButtonCodes = new byte[3];
      loginCommands[0] = commands[0];
      loginCommands[1] = "注册";
      loginCommands[2] = commands[1];
      loginButtonCodes[0] = buttonCodes[0];
      loginButtonCodes[1] = 120;
      loginButtonCodes[2] = buttonCodes[1];
      commands = loginCommands;
      buttonCodes = loginButtonCodes;
    }

    int columns;
    // A single button is sized as if there were two, so a one-button dialog is not narrower than a
    // two-button one.
    if((columns = commands.length) == 1) {
      columns = 2;
    }

    // The width grows by one seventh of the screen per button. Example: a 240 px screen with 2
    // buttons gives 5 * 240 / 7 = 171.
    this.width = (columns + 3) * ScreenSwitcher.screenWidth / 7;
    int[] buttonWidths = new int[commands.length];
    int totalWidth = 0;

    for(int i = 0; i < commands.length; ++i) {
      // Each button is label characters times w_zhong plus 10 px on each side. Example: w_zhong 12
      // and 2 characters give 44.
      buttonWidths[i] = AppConfig.w_zhong * commands[i].length() + 2 * this.itemInset;
      totalWidth += buttonWidths[i];
    }

    // The dialog widens when the buttons plus 4 * minGap (16 px) do not fit.
    if(this.width < totalWidth + 4 * this.minGap) {
      this.width = totalWidth + 4 * this.minGap;
    }

    this.x = (ScreenSwitcher.screenWidth - this.width) / 2;
    // The spare width is split into commands + 1 equal gaps. Example: width 171, total button
    // width 88 and 2 buttons give (171 - 88) / 3 = 27.
    int buttonGap = (this.width - totalWidth) / (commands.length + 1);
    this.itemHeight = AppConfig.h_zhong + 11;
    // The left inset reserves room for the warning image; any non-text item seen in the next loop
    // removes it.
    this.leftInset = SkinCache.warnImage.getWidth() + 4;
    this.title = title;
    margin = 8;
    topOffset = 14;
    rowGap = 4;
    this.items = itemList;

    Item node;
    // Focus starts on the first non-text item. The scan stops after the first select (type 55), so
    // later items do not affect focus or the inset.
    for(int i = 0; i < itemList.size(); ++i) {
      if((node = (Item)itemList.get(i)).type != 1) {
        if(this.selectedIndex == -1) {
          this.selectedIndex = i;
        }

        this.leftInset = 0;
      }

      if(node.type == 55) {
        break;
      }
    }

    int rowY = topOffset;
    int contentWidth = 0;
    // The number of full-width characters that fit on one line after margins and the inset.
    int maxChars = (this.width - 2 * margin - this.leftInset) / AppConfig.w_zhong;

    for(int i = 0; i < this.items.size(); ++i) {
      boolean align = true;
      switch((node = (Item)this.items.get(i)).type) {
      case 1:
        TextNode textNode;
        (textNode = (TextNode)node).reset(true);
        int scrollBarWidth = 0;
        // Wrapping reserves 10 px for the scroll bar, so setScrollable must be called before open
        // for this to apply.
        if(this.scrollable) {
          scrollBarWidth = 10;
        }

        // Both line widths are the same, so every line wraps at the same width; 1000000 serves as
        // an end bound past any text length.
        textNode.ranges = Paginator.getInstance().paginateForward(textNode.text, 0, 1000000, AppConfig.font, this.width - 2 * margin - this.leftInset - scrollBarWidth, this.width - 2 * margin - this.leftInset - scrollBarWidth, maxChars, textNode, null);
        // Multi-line text is pinned at the left margin and skips the layout alignment below;
        // single-line text is measured so that alignment can use its width.
        if(textNode.ranges.length > 1) {
          node.x = margin;
          node.y = rowY;
          align = false;
        } else {
          contentWidth = AppConfig.font.stringWidth(textNode.text);
          node.y = rowY;
        }

        // Each wrapped line advances the row by one pitch of h_zhong plus rowGap.
        rowY = node.y + textNode.ranges.length * (AppConfig.h_zhong + rowGap);
        break;
      case 2:
        node.y = rowY;
        rowY = node.y + AppConfig.h_zhong + rowGap;
        node.height = AppConfig.h_zhong;
        node.width = AppConfig.font.stringWidth(((LinkedText)node).text);
        contentWidth = node.width;
        break;
      case 4:
        node.y = rowY;
        // An input row is 8 px taller than a text row, matching the 4 px padding above and below
        // the text in paint.
        rowY = node.y + AppConfig.h_zhong + rowGap + 8;
        contentWidth = this.width - 2 * (margin + 2);
        node.height = AppConfig.h_zhong + rowGap + 8;
        LinkItem field;
        if((field = (LinkItem)node).hint != null) {
          // With a hint, the box shrinks by the width of the label drawn to its left.
          node.width = contentWidth - AppConfig.font.stringWidth("登陆");
        } else {
          node.width = contentWidth;
        }

        this.inputField = field;
        break;
      case 11:
        node.y = rowY;
        rowY = node.y + AppConfig.h_zhong + rowGap;
        node.height = AppConfig.h_zhong;
        node.width = this.width - 2 * margin - this.leftInset;
        CounterItem counter;
        (counter = (CounterItem)node).current = this.width - 2 * margin - this.leftInset;
        this.progressItem = counter;
        break;
      case 55:
        node.y = rowY;
        SelectItem select = (SelectItem)node;
        // A select takes one row pitch per choice. Its width is the first choice's text plus 18,
        // the 16 + 2 px that paintSubItems keeps for the arrow image.
        rowY = node.y + select.choices.length * (AppConfig.h_zhong + rowGap);
        contentWidth = 18 + AppConfig.font.stringWidth(select.choices[0][0]);
        node.height = select.choices.length * (AppConfig.h_zhong + rowGap);
        node.width = contentWidth;
        break;
      default:
        break;
      }

      // Layout 1 aligns left at the margin, 2 centres and 3 aligns right; other values leave x as
      // it was. Content wider than the dialog gives a negative x, which falls back to the margin.
      // Example: width 171 and content 200 centred give -14, so x becomes 8.
      if(align) {
        switch(node.layout) {
        case 1:
          node.x = margin;
          break;
        case 2:
          node.x = (this.width - contentWidth) / 2;
          break;
        case 3:
          node.x = this.width - contentWidth;
          break;
        default:
          break;
        }

        if(node.x < 0) {
          node.x = margin;
        }
      }
    }

    // The last row's bottom plus the top offset, less the trailing row gap; a floor of the warning
    // image height plus 28 keeps the icon inside.
    this.height = rowY + topOffset - rowGap;
    if(this.height < SkinCache.warnImage.getHeight() + 28) {
      this.height = SkinCache.warnImage.getHeight() + 28;
    }

    this.buttonCodes = buttonCodes;
    this.actionUrl = url;
    // Scrolling needs item 1 to be a TextNode. The dialog then takes a fixed height of the screen
    // less 70 px, and the text's full height becomes scrollRange.
    if(this.scrollable) {
      this.leftInset = 0;
      height = ScreenSwitcher.screenHeight - 70;
      this.scrollRange = ((TextNode)itemList.get(1)).ranges.length * (AppConfig.h_zhong + rowGap);
      this.scrollOffset = 0;
    }

    if(url != null) {
      // collect the form fields as request parameters
      ItemList paramList = new ItemList(1, 1);

      for(int i = 0; i < itemList.size(); ++i) {
        if((node = (Item)itemList.get(i)).type == 4) {
          String[][] param = new String[1][2];
          LinkItem field;
          // A field whose text is userName becomes a single body parameter. Every other field
          // becomes its own name paired with that name prefixed by $.
          if((field = (LinkItem)node).text.equals("userName")) {
            param[0][0] = "body";
            param[0][1] = "%userName&userPw";
          } else {
            param[0][0] = field.text;
            param[0][1] = "$" + field.text;
          }

          paramList.add(param);
        }

        // Each select adds its caption paired with the caption prefixed by $.
        if(node.type == 55) {
          SelectItem select = (SelectItem)itemList.get(i);
          String[][] param;
          (param = new String[1][2])[0][0] = select.caption;
          param[0][1] = "$" + select.caption;
          paramList.add(param);
        }
      }

      // Every entry in paramList is a one-row array; its single row is copied out to build the
      // flat parameter table.
      String[][] params = new String[paramList.size()][2];

      for(int i = 0; i < params.length; ++i) {
        params[i] = ((String[][])paramList.get(i))[0];
      }

      // http URLs build the request with kind 1 and the two local prefixes with kind 2. For any
      // other prefix no new request is built.
      if(url.startsWith("http")) {
        MenuFactory.getInstance();
        this.request = MenuFactory.newOptionList("提交", url, (byte)1, params, (byte)2);
      } else if(url.startsWith("lReader") || url.startsWith("local")) {
        MenuFactory.getInstance();
        this.request = MenuFactory.newOptionList("提交", url, (byte)2, params, (byte)2);
      }
    }

    if(this.inSubSelection) {
      this.updateScrollLimit();
    }

    // Adds room for the button row plus 10 px, then centres the dialog vertically on the screen.
    height += this.itemHeight + 10;
    this.y = (ScreenSwitcher.screenHeight - height) / 2;
    if(commands.length == 1) {
      OptionList button;
      (button = new OptionList()).x = (this.width - buttonWidths[0]) / 2;
      // Buttons sit height - itemHeight - 7 from the top, inside the lower panel that paint fills.
      button.y = 2 + height - 4 - this.itemHeight - 5;
      button.width = buttonWidths[0];
      button.height = this.itemHeight;
      button.text = commands[0];
      button.type = 56;
      // Buttons are appended after all content, so they are always the last items; release and
      // handleKey rely on this order.
      this.items.add(button);
    } else {
      int offset = 0;

      for(int i = 0; i < commands.length; ++i) {
        OptionList button;
        (button = new OptionList()).x = (i + 1) * buttonGap + offset;
        button.y = 2 + height - 4 - this.itemHeight - 5;
        button.width = buttonWidths[i];
        button.height = this.itemHeight;
        button.text = commands[i];
        button.type = 56;
        this.items.add(button);
        offset += button.width;
      }
    }

    if(this.scrollable) {
      this.thumbStart = ((TextNode)itemList.get(1)).y;
      // Uses the same expression as the clip height in paint, so the thumb track matches the
      // visible text window.
      this.viewRange = height - 4 - this.itemHeight - 10 - 2 * AppConfig.h_zhong - 4 * rowGap;
      if(this.scrollRange <= this.viewRange) {
        this.thumbSize = 0;
      } else {
        // The thumb length is proportional to the visible share of the text. Example: view 200 and
        // range 500 give 200 * 200 / 500 = 80.
        this.thumbSize = this.viewRange * this.viewRange / this.scrollRange;
      }
    }

  }

  /**
   * Draws in dialog-local coordinates. Any exception from drawing is swallowed, so the controller
   * flags at the end are always set.
   */
  protected final void paint(Graphics g) {
    if(!this.isVisible()) {
      return;
    }

    try {
      g.setFont(AppConfig.font);
      g.setColor(4342082);
      // The upper body and the lower button panel are rounded boxes; each fillRect squares off the
      // corners where the two meet.
      g.fillRoundRect(2, 2, this.width - 3, this.height - 4 - this.itemHeight - 10, 10, 10);
      g.fillRect(2, 2 + this.height - 4 - this.itemHeight - 10 - 10, this.width - 3, 10);
      g.setColor(12434109);
      g.fillRoundRect(2, 2 + this.height - 4 - this.itemHeight - 10, this.width - 3, this.itemHeight + 10 + 1, 10, 10);
      g.fillRect(2, 2 + this.height - 4 - this.itemHeight - 10, this.width - 3, 10);
      g.setColor(15658734);
      // A double light border goes around the whole dialog.
      g.drawRoundRect(0, 0, this.width, this.height, 10, 10);
      g.drawRoundRect(1, 1, this.width - 2, this.height - 2, 10, 10);
      if(this.items != null) {
        if(this.leftInset > 0) {
          // The icon appears only while leftInset is positive, that is when the dialog has no
          // non-text items and is not scrollable.
          g.drawImage(SkinCache.warnImage, 7, 14, 20);
        }

        for(int i = 0; i < this.items.size(); ++i) {
          Item node;
          switch((node = (Item)this.items.get(i)).type) {
          case 1:
            TextNode textNode = (TextNode)node;
            // The scrollable text block is clipped to its window and shifted up by scrollOffset;
            // lines above or below the window are cut off by the clip.
            if(this.scrollable && i == 1) {
              g.setClip(6, textNode.y, this.width - 12, this.height - 4 - this.itemHeight - 10 - 2 * AppConfig.h_zhong - 4 * rowGap);
              g.setColor(14014168);
              g.fillRect(6, textNode.y, this.width - 12, this.height - 4 - this.itemHeight - 10 - 2 * AppConfig.h_zhong - 4 * rowGap);
              g.setColor(0);

              for(int line = 0; line < textNode.ranges.length; ++line) {
                g.drawString(textNode.text.substring(textNode.ranges[line][0], textNode.ranges[line][1]), textNode.x + 5, rowGap + textNode.y + line * (AppConfig.h_zhong + rowGap) - this.scrollOffset, 20);
              }

              // Restores a clip covering the whole screen in local coordinates, so later items are
              // not cut by this window.
              g.setClip(-this.x, -this.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
            } else {
              g.setColor(11382445);
              // The first line is drawn 2 px further right than the following lines.
              g.drawString(textNode.text.substring(textNode.ranges[0][0], textNode.ranges[0][1]), textNode.x + this.leftInset + 2, textNode.y, 20);

              for(int line = 1; line < textNode.ranges.length; ++line) {
                g.drawString(textNode.text.substring(textNode.ranges[line][0], textNode.ranges[line][1]), textNode.x + this.leftInset, textNode.y + line * (AppConfig.h_zhong + rowGap), 20);
              }
            }
            break;
          case 2:
            LinkedText link = (LinkedText)node;
            boolean selected = false;
            boolean down = false;
            // Painting a focused item also sets selectedFocused, which drives the caret blink in
            // tick(). Focus state is therefore only current after a paint.
            if(this.selectedIndex == i) {
              selected = true;
              // A focused link clears the input-field flag, so tick stops blinking the caret and
              // redrawing.
              this.selectedFocused = false;
              this.highlightFlag = false;
              if(this.pressed) {
                down = true;
              }
            }

            if(!selected && !down) {
              g.setColor(6737151);
              g.drawString(link.text, node.x, node.y, 20);
            } else {
              g.setColor(3947580);
              g.fillRect(2, node.y, this.width - 4, AppConfig.h_zhong);
              g.setColor(13434639);
              g.drawString(link.text, node.x, node.y, 20);
            }
            break;
          case 4:
            LinkItem field = (LinkItem)node;
            boolean filled = false;
            boolean focused;
            if(this.selectedIndex == i) {
              this.selectedFocused = true;
              this.highlightFlag = false;
              if(this.pressed) {
                filled = true;
              }

              focused = true;
            } else {
              focused = false;
            }

            int fieldX = field.x;
            int fieldY = field.y;
            // Sampled once per paint from the counter that tick advances.
            boolean caretOn = this.blinkCounter % 4 == 0;
            String value = field.url;
            String hint = field.hint;
            byte kind = field.kind;
            int labelWidth = 0;
            int boxWidth;
            if(hint != null) {
              labelWidth = AppConfig.font.stringWidth("登陆") + AppConfig.w_zhong;
              boxWidth = this.width - labelWidth - 14 - 5;
              g.setColor(16249847);
              g.fillRoundRect(fieldX + labelWidth, fieldY, boxWidth, AppConfig.h_zhong + 8, 10, 10);
              g.setColor(11382445);
              g.drawString(hint, fieldX, fieldY + 4, 20);
            } else {
              boxWidth = this.width - 14 - 5;
              g.setColor(16249847);
              g.fillRoundRect(fieldX, fieldY, boxWidth + 1, AppConfig.h_zhong + 8, 10, 10);
            }

            if(focused) {
              g.setColor(16752185);
              g.drawRoundRect(fieldX + labelWidth, fieldY, boxWidth, AppConfig.h_zhong + 8, 10, 10);
              g.drawRoundRect(fieldX + labelWidth + 1, fieldY + 1, boxWidth - 2, AppConfig.h_zhong + 8 - 2, 10, 10);
            }

            if(filled) {
              g.setColor(16116446);
              g.fillRoundRect(fieldX + labelWidth + 2, fieldY + 2, boxWidth - 4, AppConfig.h_zhong + 8 - 4, 10, 10);
            }

            g.setClip(fieldX + 4, fieldY + 4, this.width - 10 - 12, AppConfig.h_zhong);
            g.setColor(527368);
            StringBuffer shown = new StringBuffer(value);
            // Kind 2 fields show one asterisk per character. For other kinds, shown keeps the real
            // value, so the caret is measured against the text actually drawn.
            if(kind == 2) {
              // password field: mask every character
              if(value != null && !value.equals("")) {
                shown.delete(0, shown.length());

                for(int k = 0; k < value.length(); ++k) {
                  shown.append("*");
                }

                g.drawString(shown.toString(), fieldX + 4 + labelWidth, fieldY + 4, 20);
              }
            } else {
              g.setClip(fieldX + labelWidth, fieldY, boxWidth - 4, AppConfig.h_zhong + 8);
              g.drawString(value, fieldX + 4 + labelWidth, fieldY + 4, 20);
            }

            g.setClip(-this.x, -this.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
            if(focused) {
              this.selectedFocused = true;
              this.highlightFlag = false;
              if(caretOn) {
                int caretX;
                // The caret follows the end of the drawn text but is held 2 px inside the box's
                // right edge.
                if((caretX = fieldX + 4 + AppConfig.font.stringWidth(shown.toString()) + 2 + labelWidth) > fieldX + labelWidth + boxWidth - 2) {
                  caretX = fieldX + labelWidth + boxWidth - 2;
                }

                g.drawLine(caretX, fieldY + 4, caretX, fieldY + 4 + AppConfig.h_zhong);
              }
            }
            break;
          case 11:
            CounterItem counter = (CounterItem)node;
            g.setColor(30, 30, 30);
            // The counter draws as three parts: a dark track of length current, a green fill of
            // step * current / 10000, and a 5 px knob centred on the end of the fill. Example:
            // current 150 and step 5000 give a 75 px fill and a knob at x + 72.
            g.fillRoundRect(counter.x, counter.y + counter.total / 4, counter.current, counter.total / 2, 6, 6);
            g.setColor(0, 255, 0);
            g.fillRoundRect(counter.x, counter.y + counter.total / 4, counter.step * counter.current / 10000, counter.total / 2, 6, 6);
            g.setColor(222, 222, 222);
            g.fillRoundRect(counter.x - 3 + counter.step * counter.current / 10000, counter.y, 5, counter.total, 6, 6);
            break;
          case 55:
            this.paintSubItems(g, (SelectItem)node);
            break;
          case 56:
            OptionList button = (OptionList)node;
            boolean buttonDown = false;
            if(this.selectedIndex == i) {
              this.selectedFocused = false;
              this.highlightFlag = false;
              if(this.pressed) {
                buttonDown = true;
              }
            }

            int buttonX = button.x;
            int buttonY = button.y;
            int buttonWidth = button.width;
            int buttonHeight = this.itemHeight;
            String label = button.text;
            if(buttonDown) {
              g.setColor(16443847);
              g.fillRoundRect(buttonX, buttonY, buttonWidth, 6, 10, 10);
              g.setColor(13009924);
              g.fillRoundRect(buttonX, buttonY + buttonHeight - 12, buttonWidth, 12, 10, 10);
              ImageUtil.fillGradient(g, 13009924, 16443847, buttonX, buttonY + 4, buttonWidth, buttonHeight - 8, 1);
            } else {
              g.setColor(16777215);
              g.fillRoundRect(buttonX, buttonY, buttonWidth, 6, 10, 10);
              g.setColor(8947848);
              g.fillRoundRect(buttonX, buttonY + buttonHeight - 6, buttonWidth, 6, 10, 10);
              ImageUtil.fillGradient(g, 16777215, 8947848, buttonX, buttonY + 4, buttonWidth, buttonHeight - 8, 16);
            }

            g.setColor(527368);
            g.drawRoundRect(buttonX, buttonY, buttonWidth, buttonHeight, 10, 10);
            g.setColor(527368);
            g.drawString(label, buttonX + (buttonWidth - AppConfig.font.stringWidth(label)) / 2, buttonY + (buttonHeight - AppConfig.h_zhong) / 2, 20);
            break;
          default:
            break;
          }
        }
      }

      // Maps scrollOffset from 0..scrollRange - viewRange onto 0..viewRange - thumbSize. Example:
      // offset 150, range 500, view 200 and thumb 80 give 150 * 120 / 300 = 60 px down the track.
      if(this.thumbSize != 0) {
        g.setColor(3827690);
        g.fillRoundRect(this.width - 11, this.thumbStart + this.scrollOffset * (this.viewRange - this.thumbSize) / (this.scrollRange - this.viewRange), 4, this.thumbSize, 6, 6);
      }
    } catch (Exception e) {
    }

    // Set after every paint, even one cut short by an exception.
    MkBookApp.controller.setBlocked(true);
    MkBookApp.controller.dirty = true;
  }

  public final void handleKey(int action, int keyCode) {
    try {
      // digit keys on a focused input field go to the text editor
      if(this.selectedIndex != -1 && ((Item)this.items.get(this.selectedIndex)).type == 4 && keyCode >= 48 && keyCode <= 57) {
        MkBookApp.controller.editField(8, 8, (Item)this.items.get(this.selectedIndex));
        return;
      }

      // Action 1 moves focus back to the previous non-text item; landing on a select enters it at
      // its first choice.
      if(action == 1) {
        if(!this.inSubSelection) {
          this.selectedIndex = this.prevFocusable(this.selectedIndex);
          if(((Item)this.items.get(this.selectedIndex)).type == 55) {
            this.subIndex = 0;
            this.inSubSelection = true;
          }

          return;
        }

        // Moving above the first choice leaves the select and moves focus back one more item.
        --this.subIndex;
        if(this.subIndex < 0) {
          this.subIndex = -1;
          this.inSubSelection = false;
          this.selectedIndex = this.prevFocusable(this.selectedIndex);
          if(((Item)this.items.get(this.selectedIndex)).type == 55) {
            this.subIndex = 0;
            this.inSubSelection = true;
          }

          return;
        }

        // The current choice changed, so the marquee bounds are recomputed for its width.
        this.updateScrollLimit();
        return;
      }

      // Action 6 moves focus to the next non-text item, or keeps it where it is when there is
      // none. From -1 the search starts at item 0.
      if(action == 6) {
        if(!this.inSubSelection) {
          int next = this.selectedIndex;

          for(int i = next + 1; i < this.items.size(); ++i) {
            if(((Item)this.items.get(i)).type != 1) {
              next = i;
              break;
            }
          }

          this.selectedIndex = next;
          if(((Item)this.items.get(this.selectedIndex)).type == 55) {
            this.subIndex = 0;
            this.inSubSelection = true;
          }

          return;
        }

        SelectItem select = (SelectItem)this.items.get(this.selectedIndex);
        ++this.subIndex;
        // Inside a select, moving down stops at the last choice, so focus can leave a select only
        // upward.
        if(this.subIndex >= select.choices.length) {
          this.subIndex = select.choices.length - 1;
        }

        this.updateScrollLimit();
        return;
      }

      if(action == 8) {
        // Action 8 inside a select commits the highlighted choice as the select's value.
        if(this.inSubSelection) {
          SelectItem select = (SelectItem)this.items.get(this.selectedIndex);
          select.selectedIndex = this.subIndex;
          return;
        }

        boolean textOnly = false;
        int i = 0;
        while(i < this.items.size() && ((Item)this.items.get(i)).type == 1) {
          ++i;
        }

        // open appends the buttons (type 56) after the content, so the text ends at the first.
        if((i >= this.items.size() || ((Item)this.items.get(i)).type == 56) && this.buttonCodes.length == 1 && this.buttonCodes[0] == 2) {
          textOnly = true;
        }

        if(textOnly) {
          this.commandHandler.runDialogCommand(this.buttonCodes[this.buttonCodes.length - 1]);
          return;
        }

        this.commandHandler.openLink();
        return;
      }

      // noKey runs the first button code, and releasedKey runs the last one as a dialog command.
      if(action == AppConfig.noKey) {
        this.commandHandler.runCommand(this.buttonCodes[0]);
        return;
      }

      if(action == AppConfig.releasedKey) {
        this.commandHandler.runDialogCommand(this.buttonCodes[this.buttonCodes.length - 1]);
      }
    } catch (Exception e) {
    }

  }

  /**
   * A press records the drag start; a drag then scrolls by the movement since the last pointer
   * event.
   */
  public final void onPress(int x, int y) {
    this.handlePointer(x, y, true);
  }

  public final void onDrag(int x, int y) {
    this.handlePointer(x, y, false);
  }

  /**
   * Fires only when the pointer is lifted over the same item it went down on. Buttons are the last
   * items, one per button code, so the distance from the end picks the code. Example: 7 items with 3
   * buttons and index 5 gives fromEnd 1 and buttonCodes[1]. The last button runs the dialog command
   * instead. Selection is always cleared afterwards.
   */
  public final void release() {
    if(this.pressed && this.pressedIndex == this.selectedIndex) {
      Item node;
      if((node = (Item)this.items.get(this.selectedIndex)).type == 56) {
        int fromEnd;
        if((fromEnd = this.items.size() - 1 - this.selectedIndex) == 0) {
          this.commandHandler.runDialogCommand(this.buttonCodes[this.buttonCodes.length - 1]);
        } else {
          this.commandHandler.runCommand(this.buttonCodes[this.buttonCodes.length - 1 - fromEnd]);
        }
      } else {
        MkBookApp.controller.setTapsHeld(true);
        this.commandHandler.openLink();
        MkBookApp.controller.setTapsHeld(false);
      }

      this.pressed = false;
    }

    // These resets run on every release, whether or not anything fired, so focus is always
    // cleared.
    this.dragStartY = 0;
    this.pressedIndex = -2;
    this.selectedIndex = -1;
  }

  /**
   * Hides the dialog, asks for a redraw and clears the focus flag so tick stops driving the caret
   * blink.
   */
  public final void close() {
    this.setVisible(false);
    MkBookApp.controller.dirty = true;
    MkBookApp.controller.setBlocked(true);
    this.selectedFocused = false;
  }

  /**
   * Always returns false. Redraws are requested only through the controller's dirty flag, while an
   * input field has focus or a choice is scrolling.
   */
  public final boolean tick() {
    try {
      if(this.selectedFocused) {
        ++this.blinkCounter;
        if(this.blinkCounter == 5) {
          this.blinkCounter = 0;
        }

        MkBookApp.controller.dirty = true;
      }

      // Moves the over-wide current choice by scrollStep, reversing at the bounds that
      // updateScrollLimit set.
      if(this.scrolling) {
        this.scrollX += this.scrollStep;
        if(this.scrollX <= this.scrollLimit) {
          this.scrollStep = -this.scrollStep;
        }

        if(this.scrollX >= 0) {
          this.scrollStep = -this.scrollStep;
        }

        MkBookApp.controller.dirty = true;
      }
    } catch (Exception e) {
    }

    return false;
  }

  /**
   * The flag stays set across later opens until it is changed again.
   */
  public final void setScrollable(boolean scrollable) {
    this.scrollable = scrollable;
  }

  /**
   * Draws one row per choice, one row pitch apart. arrow1 marks the committed choice and arrow2
   * the rest, and the focus colour marks the row at subIndex.
   */
  private void paintSubItems(Graphics g, SelectItem selectItem) {
    for(int j = 0; j < selectItem.choices.length; ++j) {
      if(this.subIndex != j) {
        g.setColor(14277343);
      } else {
        g.setColor(AppConfig.focusTextColor);
      }

      if(selectItem.selectedIndex != j) {
        g.drawImage(SkinCache.arrow2, selectItem.x, selectItem.y + j * (AppConfig.h_zhong + rowGap) + (AppConfig.h_zhong - SkinCache.arrow2.getHeight()) / 2, 20);
      } else {
        g.drawImage(SkinCache.arrow1, selectItem.x, selectItem.y + j * (AppConfig.h_zhong + rowGap) + (AppConfig.h_zhong - SkinCache.arrow1.getHeight()) / 2, 20);
      }

      // Counts the item's x twice, as a margin on both sides, plus the 18 px arrow column.
      int textWidth = 2 * selectItem.x + 16 + 2 + AppConfig.font.stringWidth(selectItem.choices[j][0]);
      if(textWidth <= this.width) {
        g.drawString(selectItem.choices[j][0], selectItem.x + 16 + 2, selectItem.y + j * (AppConfig.h_zhong + rowGap), 20);
      } else {
        if(this.subIndex != j) {
          // Over-wide rows other than the current one are clipped to the dialog width and do not
          // scroll.
          g.setClip(selectItem.x, selectItem.y + j * (AppConfig.h_zhong + rowGap), this.width - 2 * selectItem.x, AppConfig.h_zhong);
          g.drawString(selectItem.choices[j][0], selectItem.x + 16 + 2, selectItem.y + j * (AppConfig.h_zhong + rowGap), 20);
        } else {
          // the current choice scrolls horizontally when it is too wide
          g.setClip(selectItem.x + 16 + 2, selectItem.y + j * (AppConfig.h_zhong + rowGap), this.width - 2 * selectItem.x - 16 - 2, AppConfig.h_zhong);
          g.drawString(selectItem.choices[j][0], selectItem.x + 16 + 2 - this.scrollX, selectItem.y + j * (AppConfig.h_zhong + rowGap), 20);
        }

        g.setClip(-this.x, -this.y, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight);
      }
    }

  }

  /**
   * Scrolls the text and then hit-tests the items. Only a hit on a link, button, input field or
   * select sets focus and pressed; a slider hit only updates the value.
   */
  private void handlePointer(int x, int y, boolean isPress) {
    if(isPress) {
      this.dragStartY = y;
    }

    if(this.scrollable) {
      // Dragging down by 20 px moves the offset back by 20. The upper clamp runs before the lower
      // one, so text shorter than the window ends at 0. Example: range 100 and view 200 give -100,
      // then 0.
      this.scrollOffset -= y - this.dragStartY;
      if(this.scrollOffset + this.viewRange >= this.scrollRange) {
        this.scrollOffset = this.scrollRange - this.viewRange;
      }

      if(this.scrollOffset < 0) {
        this.scrollOffset = 0;
      }

      this.dragStartY = y;
    }

    int index = 0;
    boolean hit = false;

    // Stops at the first hit. Non-selectable items are skipped, and an item with x of -1 ends the
    // scan.
    while(!hit && index < this.items.size()) {
      Item node;
      if(!(node = (Item)this.items.get(index)).selectable) {
        ++index;
        continue;
      }

      if(node.x == -1) {
        break;
      }

      switch(node.type) {
      case 2:
      case 56:
        // Item rectangles are offset by the dialog origin to compare with screen coordinates.
        if(hitTest(node.x + this.x, node.y + this.y, node.width, node.height, x, y)) {
          hit = true;
          this.selectedIndex = index;
        }
        break;
      case 4:
        if(hitTest(node.x + this.x, node.y + this.y, node.width, node.height, x, y)) {
          this.selectedIndex = index;
          hit = true;
        }
        break;
      case 11:
        if(hitTest(node.x + this.x, node.y + this.y, node.width, node.height, x, y)) {
          // the bar position (0..10000) is written to the input field with two decimals
          CounterItem counter;
          (counter = (CounterItem)node).step = (x - node.x - this.x) * 10000 / node.width;
          String digits = counter.step + "";
          int length = digits.length();

          for(int k = 0; k < 4 - length; ++k) {
            digits = "0" + digits;
          }

          String value = digits.substring(0, digits.length() - 2) + "." + digits.substring(digits.length() - 2);
          this.inputField.url = value;
        }
        break;
      case 55:
        if(hitTest(node.x + this.x, node.y + this.y, node.width, node.height, x, y)) {
          hit = true;
          this.selectedIndex = index;
          SelectItem select = (SelectItem)this.items.get(this.selectedIndex);
          // The tapped row comes from the offset divided by the row pitch, clamped to the last
          // choice. Example: an offset of 37 with a pitch of 16 gives row 2.
          this.subIndex = (y - this.y - node.y) / (AppConfig.h_zhong + rowGap);
          if(this.subIndex >= select.choices.length) {
            this.subIndex = select.choices.length - 1;
          }

          select.selectedIndex = this.subIndex;
          this.inSubSelection = true;
          this.updateScrollLimit();
        }
        break;
      default:
        break;
      }

      ++index;
    }

    // Only a press records pressedIndex. A drag still updates selectedIndex and pressed, so moving
    // off the pressed item keeps release from firing.
    if(hit && isPress) {
      this.pressedIndex = this.selectedIndex;
    }

    this.pressed = hit;
  }

  /**
   * Edges are inclusive, so a hit area spans width + 1 by height + 1 pixels.
   */
  private static boolean hitTest(int x, int y, int width, int height, int px, int py) {
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }

  /**
   * Returns the nearest earlier non-text index, or the given index unchanged when there is none.
   */
  private int prevFocusable(int index) {
    int result = index;

    for(int i = index - 1; i >= 0; --i) {
      if(((Item)this.items.get(i)).type != 1) {
        result = i;
        break;
      }
    }

    return result;
  }

  /**
   * Needs selectedIndex on a SelectItem and a valid subIndex. Scrolling runs only when the current
   * choice is wider than the dialog. Example: width 171, x 8 and text 200 give 16 + 18 + 200 =
   * 234, so the limit is 63.
   */
  private void updateScrollLimit() {
    SelectItem selectItem = (SelectItem)this.items.get(this.selectedIndex);
    int textWidth = 2 * selectItem.x + 16 + 2 + AppConfig.font.stringWidth(selectItem.choices[this.subIndex][0]);
    if(textWidth > this.width) {
      this.scrollX = 0;
      this.scrollLimit = textWidth - this.width;
      this.scrolling = true;
    } else {
      this.scrolling = false;
      this.scrollX = 0;
    }
  }
}
