/*
 * Builds a one-field text entry screen in one of ten modes, each with its own label, starting
 * text, length limit and input constraints, with an optional image above the field. On the OK
 * command, the mode decides where the text goes: into the target link's url, to the callback, or
 * into an SMS to the typed number. The form then switches back to the stored canvas. The
 * constructor sets AppConfig.isInputOpen, cancel clears it, and every command sets
 * AppConfig.isBookOpened.
 */
package app.skin;

import app.cache.PageCache;
import app.core.AppConfig;
import app.core.SmsSender;
import app.model.LinkItem;
import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import midlet.MkBookApp;

public final class InputForm extends Form implements CommandListener {
   private TextField textField;
   private ImageItem imageItem;
   private InputCallback listener;
   private Canvas canvas;
   private LinkItem inputTarget;
   private int inputMode;
   /**
    * Type 4 is Command.OK and type 2 is Command.BACK. Both commands are static and shared by every
    * form, so commandAction can tell them apart by identity.
    */
   private static final Command okCommand = new Command("确认", 4, 1);
   private static final Command cancelCommand = new Command("返回", 2, 1);

   /**
    * fieldType matters only in mode 1, where target.url fills the field. Modes 6 to 10 keep target
    * but do not read it here. A mode outside 1 to 10, or mode 1 with a fieldType outside 1 to 4,
    * leaves textField null, and the append below then throws.
    */
   public InputForm(String title, String text, Canvas canvas, LinkItem target, int fieldType, int mode, InputCallback callback, Image image) {
      super(title);
      // Set before the form is shown; only the cancel branch of commandAction sets it back to
      // false.
      AppConfig.isInputOpen = true;
      if (image != null) {
         // Layout 1 is ImageItem.LAYOUT_LEFT.
         this.imageItem = new ImageItem("", image, 1, "");
      }

      this.canvas = canvas;
      this.inputMode = mode;
      this.listener = callback;
      switch(mode) {
         case 1:
            this.inputTarget = target;
            switch(fieldType) {
               case 1:
                  this.textField = new TextField("", target.url, 200, 0);
                  // setMaxSize returns the capacity the device actually granted, which may be
                  // below 200, and applies that capacity to the field.
                  this.textField.setMaxSize(this.textField.getMaxSize());
                  break;
               case 2:
                  // 65536 is TextField.PASSWORD combined with ANY, so the typed text is masked.
                  this.textField = new TextField("", target.url, 30, 65536);
                  break;
               case 3:
                  // Constraint 2 is TextField.NUMERIC.
                  this.textField = new TextField("", target.url, 30, 2);
                  break;
               case 4:
                  // Constraint 3 is TextField.PHONENUMBER.
                  this.textField = new TextField("", target.url, 30, 3);
            }
            break;
         case 2:
            // The search field always starts empty, and the text argument is ignored.
            this.textField = new TextField("请输入搜索关键字： ", "", 20, 0);
            break;
         case 3:
            this.textField = new TextField("请输入书签的名字： ", text, 100, 0);
            break;
         case 4:
            this.textField = new TextField("请输入你想要推荐的好友的手机号: ", text, 20, 3);
            break;
         case 5:
            this.textField = new TextField("请输入书签的名字： ", text, 100, 0);
            break;
         case 6:
            this.inputTarget = target;
            this.textField = new TextField("请输入验证码： ", text, 100, 0);
            break;
         case 7:
            this.inputTarget = target;
            this.textField = new TextField("请输入关键字快速搜索： ", text, 100, 0);
            break;
         case 8:
            this.inputTarget = target;
            this.textField = new TextField("请输入分类的名字： ", text, 100, 0);
            break;
         case 9:
            this.inputTarget = target;
            this.textField = new TextField("请输入要搜索的书籍名字： ", text, 100, 0);
            break;
         case 10:
            this.inputTarget = target;
            this.textField = new TextField("请输入页码： ", text, 100, 2);
      }

      // The image is appended first, so it sits above the text field.
      if (image != null) {
         this.append(this.imageItem);
      }

      this.append(this.textField);
      this.addCommand(okCommand);
      this.addCommand(cancelCommand);
      this.setCommandListener(this);
   }

   /**
    * Modes 2 and 5 to 10 pass the text to the callback with type 1, and mode 3 passes it with type
    * 3. Modes 1 and 4 never call the callback, so it may be null for them.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == okCommand) {
         switch(this.inputMode) {
            case 1:
               // Mode 1 reports its result only through the shared LinkItem: the edited url
               // replaces target.url in place.
               this.inputTarget.url = this.textField.getString();
               ScreenSwitcher.show(this.canvas);
               break;
            case 2:
               this.listener.onResult(1, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               break;
            case 3:
               this.listener.onResult(3, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               break;
            case 4:
               // The typed phone number is passed straight to SmsSender together with a fixed
               // recommendation message.
               SmsSender.send(this.textField.getString(), "嗨，我在用一款超炫超省流量且免费的阅读软件看书，推荐你也用一下http://reader.example");
               ScreenSwitcher.show(this.canvas);
               break;
            case 5:
               this.listener.onResult(1, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               break;
            case 6:
               // Mode 6 both writes the text into the link and hands it to the callback.
               this.inputTarget.url = this.textField.getString();
               this.listener.onResult(1, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               // Modes 6 to 10 also set the controller's dirty flag, after the canvas has been
               // shown again.
               MkBookApp.controller.dirty = true;
               break;
            case 7:
               this.listener.onResult(1, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               MkBookApp.controller.dirty = true;
               break;
            case 8:
               this.listener.onResult(1, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               MkBookApp.controller.dirty = true;
               break;
            case 9:
               this.listener.onResult(1, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               MkBookApp.controller.dirty = true;
               break;
            case 10:
               this.listener.onResult(1, this.textField.getString());
               ScreenSwitcher.show(this.canvas);
               MkBookApp.controller.dirty = true;
         }
      } else if (command == cancelCommand) {
         // Cancel drops the typed text: neither the callback nor inputTarget is touched.
         AppConfig.isInputOpen = false;
         ScreenSwitcher.show(this.canvas);
         // The top bar is shown again only when cancelling the quick-search mode while the current
         // cached page is at level 17.
         if (this.inputMode == 7 && PageCache.getInstance().getCurrent().getLevel() == 17) {
            MkBookApp.controller.menuScreen.topBar.setVisible(true);
            MkBookApp.controller.dirty = true;
         }
      }

      // Runs after either command, and also after any other command that reaches this listener.
      AppConfig.isBookOpened = true;
   }
}
