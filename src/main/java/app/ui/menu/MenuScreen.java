package app.ui.menu;

import reader.BookReader;
import app.cache.PageCache;
import app.core.AppConfig;
import app.listener.MenuListener;
import app.pager.PagerBar;
import app.skin.SkinCache;
import app.ixvelio.ConnectProgress;
import app.ixvelio.PageMenu;
import app.ixvelio.ReadSettingPanel;
import app.ixvelio.FunctionMenu;
import app.ui.Container;
import app.ui.timebar.TimeProgressBar;
import app.util.ImageUtil;
import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

/**
 * This container holds the reading menus. setState decides which children are visible, and resize
 * lays them out for AppConfig.rotation and fullScreenMode.
 */
public final class MenuScreen extends Container implements MenuListener {
	private Image checkedIcon, checkedMidIcon, functionIcon;
	
	private PageMenu sideMenu, toolbar;
	
	public PagerBar topBar, bottomBar;
	
	public FunctionMenu functionMenu;
	
	public ReadSettingPanel settingsPanel;
	
	public ConnectProgress footer;
	
	public TimeProgressBar timeBar;
	
	private MenuCommandHandler commands;
	
	/**
	 * This is copied once at class initialisation, so a later change to AppConfig.c_xiao
	 * does not alter it.
	 */
	public static final int STATUS_BAR_HEIGHT = AppConfig.c_xiao;
	public byte state;
	
	public MenuScreen(final int x, final int y, final int width, final int height) {
		super(1, 0, 0, width, height);
		this.sideMenu = null;
		this.toolbar = null;
		this.functionMenu = null;
		this.settingsPanel = null;
		this.footer = null;
		this.timeBar = null;
		this.commands = MenuCommandHandler.getInstance();
		this.checkedIcon = ImageUtil.loadImage("/Skin/TouchSkin/menu/checked.png");
		this.checkedMidIcon = ImageUtil.loadImage("/Skin/TouchSkin/menu/checkedMid.png");
		this.functionIcon = ImageUtil.loadImage("/Skin/TouchSkin/menu/function.png");
		// This runs before the other children are built. When no book is open, topBar, bottomBar
		// and timeBar stay null, so every later use checks them.
		this.createTopBars();
		this.functionMenu = new FunctionMenu(0, AppConfig.toolBarHeight, this.width - 6, this.height - AppConfig.toolBarHeight, this);
		this.functionMenu.setVisible(false);
		this.addChild(this.functionMenu);
		this.settingsPanel = new ReadSettingPanel(0, AppConfig.toolBarHeight, this.width - 6, this.height - AppConfig.toolBarHeight);
		this.settingsPanel.setVisible(false);
		this.addChild(this.settingsPanel);
		// SkinCache.menuImages needs at least 11 entries, or this index throws. The footer sits
		// directly above the toolbar: with height 320, toolBarHeight 40 and bottomFontHeight 16, it
		// spans y 262 to 280.
		this.footer = new ConnectProgress(0, this.height - AppConfig.toolBarHeight - AppConfig.c_xiao - 2, this.width, AppConfig.c_xiao + 2, SkinCache.menuImages[SkinCache.menuImages.length - 11], this.checkedIcon);
		this.footer.setVisible(false);
		this.addChild(this.footer);
		this.toolbar = new PageMenu(0, this.height - AppConfig.toolBarHeight, this.width, AppConfig.toolBarHeight, SkinCache.toolbarImage, this.checkedIcon, this.checkedMidIcon, this.functionIcon, this, 5, false, SkinCache.menuImages);
		this.toolbar.setVisible(true);
		this.addChild(this.toolbar);
		// resize must run after all four children exist, because it uses toolbar, functionMenu,
		// settingsPanel and footer without null checks. setState then relies on the same children.
		this.resize(width, height);
		this.setState((byte)1);
	}
	
	public final void createTopBars() {
		if (MkBookApp.controller.isReaderActive()) {
			this.topBar = new PagerBar(1, 0, this.height - 22 - AppConfig.bottomInset, this.width, 22);
			this.topBar.setTab(0);
			this.topBar.setVisible(false);
			this.addChild(this.topBar);
			this.bottomBar = new PagerBar(1, 0, this.height - 22 - AppConfig.bottomInset, this.width, 22);
			// A fullScreenMode other than 0 or 1 leaves the bottom bar on its default tab.
			if (AppConfig.fullScreenMode == 1) {
				this.bottomBar.setTab(2);
			}
			else if (AppConfig.fullScreenMode == 0) {
				this.bottomBar.setTab(1);
			}
			this.bottomBar.setVisible(false);
			this.addChild(this.bottomBar);
			// The time bar is placed against the full screen size from ScreenSwitcher, not
			// against this container's width and height.
			this.timeBar = new TimeProgressBar(1, 0, ScreenSwitcher.screenHeight - AppConfig.bottomInset - MenuScreen.STATUS_BAR_HEIGHT, ScreenSwitcher.screenWidth, MenuScreen.STATUS_BAR_HEIGHT);
			this.timeBar.setVisible(false);
			this.addChild(this.timeBar);
		}
	}
	
	public final void resize(final int width, final int height) {
		super.width = width;
		super.height = height;
		switch (AppConfig.rotation) {
			case 0: {
				// Rotation 0 only hides the side menu here; setState releases it.
				if (this.sideMenu != null && this.sideMenu.isVisible()) {
					this.sideMenu.setVisible(false);
				}
				this.toolbar.setBounds(0, super.height - AppConfig.toolBarHeight, super.width, AppConfig.toolBarHeight);
				// The content area reaches 3 px into the toolbar strip. With height 320 and
				// toolBarHeight 40, the toolbar starts at y 280 and the area is 283 high.
				this.functionMenu.setArea(0, 0, super.width - 6, super.height - AppConfig.toolBarHeight + 3);
				this.settingsPanel.setBounds(0, 0, super.width - 6, super.height - AppConfig.toolBarHeight);
				// In fullScreenMode 0 the bars sit above the toolbar; otherwise they sit on the
				// bottom edge.
				if (AppConfig.fullScreenMode == 0) {
					if (this.topBar != null) {
						this.topBar.setBounds(0, super.height - AppConfig.toolBarHeight - 22, AppConfig.viewWidth, 22);
					}
					if (this.bottomBar != null) {
						this.bottomBar.setBounds(0, super.height - AppConfig.toolBarHeight - 22, AppConfig.viewWidth, 22);
					}
					this.footer.setBounds(0, super.height - AppConfig.toolBarHeight - AppConfig.c_xiao - 2, super.width, AppConfig.c_xiao + 2);
					if (this.timeBar != null) {
						this.timeBar.layout(0, super.height - AppConfig.toolBarHeight - MenuScreen.STATUS_BAR_HEIGHT, super.width, MenuScreen.STATUS_BAR_HEIGHT);
						break;
					}
					break;
				}
				else {
					if (this.topBar != null) {
						this.topBar.setBounds(0, super.height - 22, AppConfig.viewWidth, 22);
					}
					if (this.bottomBar != null) {
						this.bottomBar.setBounds(0, super.height - 22, AppConfig.viewWidth, 22);
					}
					this.footer.setBounds(0, super.height - AppConfig.c_xiao - 2, super.width, AppConfig.c_xiao + 2);
					if (this.timeBar != null) {
						this.timeBar.layout(0, super.height - MenuScreen.STATUS_BAR_HEIGHT, super.width, MenuScreen.STATUS_BAR_HEIGHT);
						break;
					}
					break;
				}
			}
			case 1:
			case 2: {
				// An existing side menu is reused only in fullScreenMode 0. Otherwise a new one is
				// built, and it is shown only in fullScreenMode 0.
				if (this.sideMenu != null && AppConfig.fullScreenMode == 0) {
					if (!this.sideMenu.isVisible()) {
						this.sideMenu.setVisible(true);
					}
				}
				else {
					this.sideMenu = new PageMenu(0, 0, super.width, AppConfig.toolBarHeight, SkinCache.toolbarImage, this.checkedIcon, this.checkedMidIcon, this.functionIcon, this, 5, true, SkinCache.menuImages);
					if (AppConfig.fullScreenMode == 0) {
						this.sideMenu.setVisible(true);
					}
					this.addChild(this.sideMenu);
				}
				// The side menu and toolbar become vertical strips toolBarHeight wide at the left and
				// right edges. With width 240 and toolBarHeight 40, the toolbar starts at x 200 and
				// the content spans x 6 to 200, 194 wide.
				this.sideMenu.setBounds(0, 0, AppConfig.toolBarHeight, super.height);
				this.toolbar.updateLayout(false, true);
				this.toolbar.setBounds(width - AppConfig.toolBarHeight, 0, AppConfig.toolBarHeight, super.height);
				this.functionMenu.setArea(6, 0, super.width - AppConfig.toolBarHeight - 6, super.height);
				this.settingsPanel.setBounds(6, 0, super.width - AppConfig.toolBarHeight - 6, super.height);
				if (AppConfig.fullScreenMode == 0) {
					// Footer and time bar are placed from ScreenSwitcher.screenHeight here, not
					// from this container's height. The bars fill the gap between the strips: x 40
					// and 160 wide in the example above.
					this.footer.setBounds(AppConfig.toolBarHeight, ScreenSwitcher.screenHeight - AppConfig.c_xiao - 2, super.width - 2 * AppConfig.toolBarHeight, AppConfig.c_xiao + 2);
					if (this.topBar != null) {
						this.topBar.setBounds(AppConfig.toolBarHeight, super.height - 22, super.width - 2 * AppConfig.toolBarHeight, 22);
					}
					if (this.bottomBar != null) {
						this.bottomBar.setBounds(AppConfig.toolBarHeight, super.height - 22, super.width - 2 * AppConfig.toolBarHeight, 22);
					}
					if (this.timeBar != null) {
						this.timeBar.layout(AppConfig.toolBarHeight, ScreenSwitcher.screenHeight - MenuScreen.STATUS_BAR_HEIGHT, super.width - 2 * AppConfig.toolBarHeight, MenuScreen.STATUS_BAR_HEIGHT);
						break;
					}
					break;
				}
				else {
					if (this.topBar != null) {
						this.topBar.setBounds(0, super.height - 22, super.width, 22);
					}
					if (this.bottomBar != null) {
						this.bottomBar.setBounds(0, super.height - 22, super.width, 22);
					}
					if (this.timeBar != null) {
						this.timeBar.layout(0, ScreenSwitcher.screenHeight - MenuScreen.STATUS_BAR_HEIGHT, super.width, MenuScreen.STATUS_BAR_HEIGHT);
					}
					this.footer.setBounds(0, ScreenSwitcher.screenHeight - AppConfig.c_xiao - 2, super.width, AppConfig.c_xiao + 2);
					break;
				}
			}
			default: {
				break;
			}
		}
	}
	
	public final void refreshBars() {
		if (this.topBar != null) {
			this.topBar.setVisible(false);
			this.removeChild(this.topBar);
		}
		if (this.timeBar != null) {
			this.removeChild(this.timeBar);
		}
		if (this.bottomBar != null) {
			// A bar taken off the screen takes no more taps.
			this.bottomBar.setVisible(false);
			this.removeChild(this.bottomBar);
		}
	}
	
	/**
	 * Children are asked in a fixed order, and the first that returns true consumes the event; the
	 * rest are not called. Reordering changes which overlapping child wins.
	 */
	public final boolean handlePointerPressed(final int x, final int y) {
		return (this.footer != null && this.footer.isVisible() && this.footer.onPress(x, y)) || (this.functionMenu != null && this.functionMenu.isVisible() && this.functionMenu.onPress(x, y)) || (this.settingsPanel != null && this.settingsPanel.isVisible() && this.settingsPanel.onPress(x, y)) || (this.toolbar != null && this.toolbar.isVisible() && this.toolbar.onPress(x, y)) || (this.sideMenu != null && this.sideMenu.isVisible() && this.sideMenu.onPress(x, y)) || (this.topBar != null && this.topBar.isVisible() && this.topBar.press(x, y)) || (this.bottomBar != null && this.bottomBar.isVisible() && this.bottomBar.press(x, y));
	}
	
	/**
	 * This uses the same order and first-consumer rule as the press handler.
	 */
	public final boolean handlePointerDragged(final int x, final int y) {
		return (this.footer != null && this.footer.isVisible() && this.footer.onRelease(x, y)) || (this.functionMenu != null && this.functionMenu.isVisible() && this.functionMenu.onRelease(x, y)) || (this.settingsPanel != null && this.settingsPanel.isVisible() && this.settingsPanel.onRelease(x, y)) || (this.toolbar != null && this.toolbar.isVisible() && this.toolbar.onDrag(x, y)) || (this.sideMenu != null && this.sideMenu.isVisible() && this.sideMenu.onDrag(x, y)) || (this.topBar != null && this.topBar.isVisible() && this.topBar.release(x, y)) || (this.bottomBar != null && this.bottomBar.isVisible() && this.bottomBar.release(x, y));
	}
	
	/**
	 * This uses the same order and first-consumer rule as the press handler.
	 */
	public final boolean handlePointerReleased(final int x, final int y) {
		return (this.footer != null && this.footer.isVisible() && this.footer.onDrag(x, y)) || (this.functionMenu != null && this.functionMenu.isVisible() && this.functionMenu.onDrag(x, y)) || (this.settingsPanel != null && this.settingsPanel.isVisible() && this.settingsPanel.onDrag(x, y)) || (this.toolbar != null && this.toolbar.isVisible() && this.toolbar.onRelease(x, y)) || (this.sideMenu != null && this.sideMenu.isVisible() && this.sideMenu.onRelease(x, y)) || (this.topBar != null && this.topBar.isVisible() && this.topBar.drag(x, y)) || (this.bottomBar != null && this.bottomBar.isVisible() && this.bottomBar.drag(x, y));
	}
	
	/**
	 * Cases that break reach the setState(1) at the end. Cases that return keep whatever state
	 * they set, or the current one.
	 */
	public final void onMenuCommand(final int code, final int arg) {
		// an open top bar is closed before any command is handled
		if (MkBookApp.controller.menuScreen.topBar != null && MkBookApp.controller.menuScreen.topBar.isVisible()) {
			MkBookApp.controller.getBookReader().finishSearch();
			MkBookApp.controller.menuScreen.topBar.setVisible(false);
			// Back has taken the reader from the search's results back to the book.
			if (code == 204) {
				return;
			}
		}
		switch (code) {
			case 1:
			case 3:
			case 8:
			case 71:
			case 77:
			case 99:
			case 102:
			case 511:
			case 520:
			case 551:
			case 552:
			case 574:
			case 575:
			case 576:
			case 577: {
				this.commands.executeMenuAction(code);
				break;
			}
			case 4:
			case 17:
			case 18:
			case 19:
			case 70:
			case 91: {
				this.commands.executeMenuAction(code);
				break;
			}
			case 6: {
				this.setState((byte)3);
				return;
			}
			case 7: {
				if (MkBookApp.controller.isReaderActive()) {
					this.commands.executeMenuAction(524);
					break;
				}
				this.commands.executeMenuAction(7);
				break;
			}
			case 11: {
				this.commands.executeMenuAction(code);
				return;
			}
			case 15: {
				this.setState((byte)1);
				return;
			}
			case 68:
			case 69: {
				this.toggleFullScreen();
				return;
			}
			case 90:
			case 204: {
				// In state 3 these keys restore and go back to state 2. In state 2 they break,
				// which returns to state 1. In any other state they run as commands.
				if (this.state == 3) {
					this.commands.flushPendingRefresh();
					this.setState((byte)2);
					return;
				}
				if (this.state != 2) {
					this.commands.executeMenuAction(code);
					return;
				}
				break;
			}
			case 202: {
				// This toggles between state 2 and state 1.
				if (this.state != 2) {
					this.setState((byte)2);
					return;
				}
				this.setState((byte)1);
				return;
			}
			case 305: {
				// While a book is open and no save is running, a different command code replaces
				// the plain one.
				if (MkBookApp.controller.isReaderActive() && !AppConfig.isSaving) {
					this.commands.executeMenuAction(578);
				}
				else {
					this.commands.executeMenuAction(5);
				}
				this.setState((byte)1);
				return;
			}
			case 312: {
				if (MkBookApp.controller.isReaderActive() && !AppConfig.isSaving) {
					this.commands.executeMenuAction(579);
				}
				else {
					this.commands.executeMenuAction(12);
				}
				this.setState((byte)1);
				return;
			}
			case 313: {
				if (MkBookApp.controller.isReaderActive() && !AppConfig.isSaving) {
					this.commands.executeMenuAction(509);
				}
				else {
					this.commands.executeMenuAction(13);
				}
				this.setState((byte)1);
				return;
			}
			case 526: {
				this.commands.executeMenuAction(code);
				return;
			}
			case 101: {
				// The installer share icon (101 is the registration command there).
				MkBookApp.controller.getBookReader().startShareMode();
				break;
			}
			case 573: {
				this.commands.executeMenuAction(code);
				return;
			}
			case 1118: {
				this.goHome();
				return;
			}
			case 1161:
			case 1162:
			case 1164:
			case 1165: {
				// These page types are the same set for which setState shows the bottom bar, so
				// keep the two lists in step. On other pages the key goes on as a command.
				if (MkBookApp.controller.isReaderActive() && (PageCache.getInstance().getCurrent().getLevel() == 6 || PageCache.getInstance().getCurrent().getLevel() == 16
						|| PageCache.getInstance().getCurrent().getLevel() == 12 || PageCache.getInstance().getCurrent().getLevel() == 18 || PageCache.getInstance().getCurrent().getLevel() == 11
						|| PageCache.getInstance().getCurrent().getLevel() == 9 || PageCache.getInstance().getCurrent().getLevel() == 13)) {
					switch (code) {
						case 1161: {
							MkBookApp.controller.getBookReader().handleKeyNavigate(Canvas.RIGHT);
							break;
						}
						case 1162: {
							MkBookApp.controller.getBookReader().handleKeyNavigate(Canvas.LEFT);
							break;
						}
						case 1164: {
							MkBookApp.controller.bookView.page.handleKey(6, 6, false);
							break;
						}
						case 1165: {
							MkBookApp.controller.bookView.page.handleKey(1, 1, false);
							return;
						}
						default: {
							return;
						}
					}
				}
				else {
					this.commands.executeMenuAction(code);
				}
				return;
			}
			case 1163: {
				MkBookApp.controller.handleCommand(code);
				this.commands.executeMenuAction(code);
				return;
			}
			default: {
				return;
			}
		}
		this.setState((byte)1);
	}
	
	public final void refresh(final boolean b) {
		this.toolbar.updateLayout(false, true);
		// For rotations other than 0 the side menu must already exist. resize creates it for rotations 1
		// and 2.
		if (AppConfig.rotation != 0) {
			this.sideMenu.updateLayout(true, false);
		}
	}
	
	public final void toggleFullScreen() {
		// Does nothing while the current page is locked. PageCache must have a current page.
		if (!PageCache.getInstance().getCurrent().loaded) {
			if (AppConfig.fullScreenMode == 1) {
				this.commands.executeMenuAction(68);
			}
			else {
				this.commands.executeMenuAction(69);
			}
			this.setState((byte)1);
		}
	}
	
	/**
	 * The new state is stored before any view changes, and any exception is printed and then
	 * swallowed. A failure can therefore leave the state set while only some children have been
	 * updated. State 2 shows functionMenu and state 3 shows settingsPanel, and each hides the other and
	 * all bars.
	 */
	public final void setState(final byte state) {
		try {
			this.state = state;
			switch (state) {
				case 1: {
					// Full-screen mode hides the toolbar and side menu and drops the footer to the
					// bottom edge.
					if (AppConfig.fullScreenMode == 1) {
						this.toolbar.setVisible(false);
						if (this.sideMenu != null) {
							this.sideMenu.setVisible(false);
						}
						this.footer.y = this.height - AppConfig.c_xiao - 2;
					}
					else {
						if (AppConfig.rotation == 0) {
							if (this.sideMenu != null) {
								this.sideMenu.setVisible(false);
							}
							this.toolbar.y = this.height - AppConfig.toolBarHeight;
							this.footer.y = this.height - AppConfig.toolBarHeight - AppConfig.c_xiao - 2;
						}
						else if (AppConfig.rotation == 1 || AppConfig.rotation == 2) {
							if (this.sideMenu != null) {
								this.sideMenu.setVisible(true);
							}
							this.toolbar.y = 0;
							this.footer.y = this.height - AppConfig.c_xiao - 2;
						}
						this.toolbar.setVisible(true);
					}
					// This test must run before the function menu is hidden further down. Moving it
					// after the hide would stop the footer from showing when leaving the content
					// list.
					if ((PageCache.getInstance().getCurrent() != null && PageCache.getInstance().getCurrent().getLevel() == 5) || this.functionMenu.isVisible()) {
						if (AppConfig.isConnecting) {
							this.footer.setVisible(true);
						}
					}
					if (MkBookApp.controller.isReaderActive() && this.topBar != null && PageCache.getInstance().getCurrent().getLevel() == 14) {
						this.topBar.setVisible(true);
					}
					if (this.functionMenu.isVisible()) {
						this.functionMenu.setVisible(false);
					}
					if (this.settingsPanel.isVisible()) {
						this.settingsPanel.setVisible(false);
					}
					if (MkBookApp.controller.isReaderActive() && !AppConfig.isSaving) {
						final BookReader bookReader = MkBookApp.controller.getBookReader();
						switch (PageCache.getInstance().getCurrent().getLevel()) {
							case 7: {
								bookReader.progressBar.setVisible(true);
								break;
							}
							case 6:
							case 9:
							case 11:
							case 12:
							case 13:
							case 16:
							case 18: {
								if (!MkBookApp.controller.menuScreen.bottomBar.isVisible()) {
									MkBookApp.controller.menuScreen.bottomBar.setVisible(true);
									break;
								}
								break;
							}
						}
					}
					MkBookApp.controller.dirty = true;
					MkBookApp.instance.getScrollBar().setMode(1);
					this.refresh(true);
					break;
				}
				case 2: {
					this.functionMenu.relayout();
					this.functionMenu.setVisible(true);
					if (this.footer.isVisible()) {
						this.footer.setVisible(false);
					}
					this.toolbar.setVisible(true);
					if (this.sideMenu != null) {
						this.sideMenu.setVisible(false);
					}
					if (this.settingsPanel != null && this.settingsPanel.isVisible()) {
						this.settingsPanel.setVisible(false);
					}
					if (this.timeBar != null) {
						this.timeBar.setVisible(false);
					}
					if (this.topBar != null) {
						this.topBar.setVisible(false);
					}
					if (this.bottomBar != null) {
						this.bottomBar.setVisible(false);
					}
					MkBookApp.instance.getScrollBar().setMode(3);
					// The scroll is reset before syncing, so the list opens at its top.
					this.functionMenu.scrollY = 0;
					this.functionMenu.syncScrollBar();
					this.refresh(true);
					break;
				}
				case 3: {
					this.settingsPanel.scrollToTop(0);
					this.settingsPanel.setVisible(true);
					if (this.footer.isVisible()) {
						this.footer.setVisible(false);
					}
					this.toolbar.setVisible(true);
					if (this.sideMenu != null) {
						this.sideMenu.setVisible(false);
					}
					if (this.functionMenu != null) {
						this.functionMenu.setVisible(false);
					}
					if (this.timeBar != null) {
						this.timeBar.setVisible(false);
					}
					if (this.topBar != null) {
						this.topBar.setVisible(false);
					}
					if (this.bottomBar != null) {
						this.bottomBar.setVisible(false);
					}
					MkBookApp.instance.getScrollBar().setMode(2);
					// The scroll is reset before saving, so the panel reopens at its top.
					this.settingsPanel.scrollOffset = 0;
					this.settingsPanel.syncScrollBar();
					this.refresh(true);
					break;
				}
			}
			// Rotation 0 never keeps a side menu: its images are released and the reference cleared.
			// resize builds a new one when the rotation is 1 or 2.
			if (AppConfig.rotation == 0 && this.sideMenu != null) {
				this.sideMenu.setVisible(false);
				this.sideMenu.releaseImages();
				this.sideMenu = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Progress is reset to 0 on both paths: before showing, so no old value appears, and after
	 * hiding.
	 */
	public final void setFooterVisible(final boolean finishing) {
		if (finishing) {
			this.footer.resetProgress(0);
			this.footer.setVisible(true);
		}
		else {
			this.footer.setVisible(false);
			this.footer.resetProgress(0);
		}
	}
	
	public final void goBack() {
		MkBookApp.controller.goBack();
	}
	
	public final void goHome() {
		this.setState((byte)1);
		MkBookApp.controller.changeSkin();
	}
	
	public final void openSearch() {
		this.commands.executeMenuAction(7);
	}
	
	public final void openIndex() {
		this.commands.executeMenuAction(4);
	}
	
	public final void openSettings() {
		this.commands.executeMenuAction(81);
	}
	
	public final void openContents() {
		this.commands.executeMenuAction(80);
	}
	
	public final void openNotes() {
		this.commands.executeMenuAction(79);
	}
	
	public final void openInfo() {
		this.commands.executeMenuAction(20);
	}
	
	public final void setToolbarIndex(final int index) {
		this.toolbar.setSelected(index);
	}
	
	public final void setToolbarMode(final byte mode) {
		this.toolbar.setMode(mode);
	}
	
	/**
	 * This counts the footer where isContentOpen counts the function menu; both count settingsPanel.
	 */
	public final boolean isPanelOpen() {
		return (this.footer != null && this.footer.isVisible()) || (this.settingsPanel != null && this.settingsPanel.isVisible());
	}
	
	public final boolean isContentOpen() {
		return (this.functionMenu != null && this.functionMenu.isVisible()) || (this.settingsPanel != null && this.settingsPanel.isVisible());
	}
}
