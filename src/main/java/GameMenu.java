/*
 * Runs the front-end menu screen: a tree of Menu objects whose MenuItem flag bits decide what
 * confirm, back and left/right do, plus a long-text reader, question and notice boxes, and
 * level-pack downloads. handleKeys turns key bits into navigation or actions according to
 * textState, update advances animations and timed key repeat and polls the download request while
 * the confirm menu is shown, and paint draws the background for the current menu mode, a window of
 * at most four items, the softkeys and any open box. All of these share currentMenu, textState and
 * the scroll fields, and read and write many fields of the GameCanvas held in game. initMenus must
 * build the menus before enterMenuScreen, and leaveMenuScreen clears currentMenu so paint stops
 * drawing the list. The class also serves as the GameHost, answering language, property, display,
 * quit and platform-URL requests.
 */
import portal.sdk.core.api.GameHost;
import portal.sdk.core.api.SceneDispatcher;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Holds one GameCanvas and reads and writes its fields directly (progress bits, settings, screen
 * state, input mode), so menu behaviour depends on that object's state as much as on the fields
 * declared here.
 */
class GameMenu implements GameHost {

    /**
     * Set once by the constructor and never reassigned in this class; every drawing, text and
     * settings call goes through it.
     */
    GameCanvas game;
    /**
     * Index of the item whose over-wide label is being drawn from lastDrawnIndex in
     * drawScrollingLabel; -1 means no label is scrolling. runItemAction and short labels reset it
     * to -1.
     */
    public int activeItemIndex = -1;


    /**
     * Character offset into the padded label where drawing starts for the selected item; a
     * negative value is put back to 0 and sets textReset. drawScrollingLabel reads it but does not
     * advance it.
     */
    public int lastDrawnIndex;
    public int textScroll;
    /**
     * Set true when a label restarts, and false in drawScrollingLabel once the visible part of the
     * selected label reaches the end of its padded text.
     */
    public boolean textReset = true;


    /**
     * Only stores the canvas; every menu field stays null until initMenus runs buildMenus.
     */
    public GameMenu(GameCanvas gc) {
        this.game = gc;
    }


    /**
     * Empty hook called from initMenus just before buildMenus.
     */
    void onEnter() {}

    /**
     * Empty hook called from disposeMenus.
     */
    void onExit() {}


    /**
     * The thread gets this host, the request to fill and the URL and query; the caller sets
     * downloadMode afterwards, and update follows the outcome through downloadRequest.state while
     * confirmMenu is current.
     */
    void startDownload(DownloadRequest request, String url, String query) {
        try {
            this.downloadThread = new DownloadThread(this, request, url, query);
            this.downloadThread.start();
        } catch (Exception ex) {}
    }


    /**
     * Screen mode shared by handleKeys, update and paint: 0 is the menu list, 1 the long scrolling
     * text, 2 a centred message, 3 a question box, 4 a notice box, and paint treats 5 like 4.
     * update skips input repeat and download polling for any value of 2 or more.
     */
    byte textState;


    /**
     * Window size used by scrollToSelection; it is 0 after initMenus and becomes 4 on the first
     * paint.
     */
    short visibleItems;
    int timeAcc;
    /**
     * Counts update calls; it is zeroed in enterMenuScreen.
     */
    int frameCount;
    int fadeLevel;

    /**
     * Most recent download thread; cancelDownload needs startDownload to have created it.
     */
    DownloadThread downloadThread;


    /**
     * Called from goBack when backing out of the confirm menu, so the running transfer stops
     * before the menu changes.
     */
    void cancelDownload() {
        downloadThread.cancel();
    }


    /**
     * Written by the four set...Text/set...String methods before they switch textState.
     */
    byte prevTextState;
    /**
     * Text-table id of the open box, or -1 when the box shows a literal string.
     */
    int pendingTextId;
    /**
     * Size of the main menu array, fixed at 7 in buildMenus.
     */
    int mainMenuCount;
    /**
     * First text row shown in textState 1; auto-repeat moves it by one and the fade steps it
     * forward.
     */
    int topRow;
    /**
     * While fading, update subtracts 4608 * dt / 1000 from fadeTimer, which is in 1/256 pixels, so
     * the text slides up 18 pixels per 1000 units of dt; paint draws from fadeTimer and each time
     * it passes minus one rowHeight, topRow grows by one.
     */
    boolean isFading;
    int fadeTimer;
    /**
     * Number of lines loaded by loadTextLines, at most 128.
     */
    int textLineCount;
    /**
     * Rows of wrapped text plus one, set by wrapTextLines; it bounds topRow and scales the scroll
     * bar.
     */
    int totalRows;
    /**
     * Height of the long-text area, screenHeight minus 19 for the softkey strip.
     */
    int listHeight;
    /**
     * Left margin and width reduction used by drawTextLines for left-aligned lines; beginText and
     * enterMenuScreen set it to 3.
     */
    int displayMode;
    /**
     * Vertical offset added to the scroll bar in textState 1; it is only ever set to 0 here.
     */
    int animTimer;
    /**
     * Copies of textColor and foregroundColor: unselected list items use savedBackground, the
     * selected item and long text use savedForeground.
     */
    int savedBackground;
    int savedForeground;
    /**
     * Running sum of every dt given to update; the level-menu swing and the planet pulse are timed
     * from it.
     */
    int scrollTicks;
    int scrollStartTick;
    /**
     * Key bits of the last accepted handleKeys call; cleared when keys are ignored and by
     * clearFlags.
     */
    int pendingFlags;
    boolean pendingMenuChange;
    /**
     * rowHeight, itemHeight and itemGap are derived from the font in enterMenuScreen.
     */
    int rowHeight;
    int itemHeight;
    int itemGap;
    /**
     * True only while handleKeys is running.
     */
    boolean keyRepeatArmed;
    /**
     * Index of the first item the list window draws; switchMenu resets it and scrollToSelection
     * moves it.
     */
    int topIndex;
    /**
     * Text drawn in the centre of the screen while textState is 2.
     */
    String centerMessage;
    boolean dimmed;

    /**
     * Wrapped row count of the open box text; with rowsFit it limits scrollOffset.
     */
    int statusRows;
    /**
     * First wrapped row shown in the question or notice box.
     */
    int scrollOffset;
    String textToDraw;
    int lineSpacing;
    int foregroundColor;
    int textColor;
    int savedTextColor;

    /**
     * Layout of the box in enterMenuScreen: listWidth is the width of sprite 48, listLeft centres
     * it, columnPadding is twice the width of sprite 56, and rowsFit is how many text rows fit
     * inside it.
     */
    int listWidth;
    int listLeft;
    int columnPadding;
    int listTop;
    int listBottomGap;
    int rowsFit;
    /**
     * Y of the logo sprite; enterMenuScreen starts it one sprite height above the screen and
     * update eases it down.
     */
    int logoY;
    /**
     * Position of the drifting sprite 242 in 1/256 pixels; paintMenu draws it at mapX >> 8, mapY
     * >> 8.
     */
    int mapX;
    int mapY;
    /**
     * velocityX/Y are steered at random in update; accelX/Y follow them through a 15/16 low-pass
     * filter and are what actually move the position.
     */
    int velocityX;
    int velocityY;
    int accelX;
    int accelY;
    /**
     * blinkTick value at the last random change of direction.
     */
    int lastTurnTime;
    /**
     * scrollTicks value when the current level-menu swing phase began; cycleForward and
     * cycleBackward set it.
     */
    int scrollStartTime;
    /**
     * Selection before the last cycleForward or cycleBackward.
     */
    int previousIndex;
    /**
     * Angles of the four satellites drawn around the level planet; paintMenu advances them every
     * frame.
     */
    int spinA;
    int spinB;
    int spinC;
    int spinD;
    /**
     * Swing animation of the level menu (mode 1): cycleForward sets scrollingUp, cycleBackward
     * sets scrollingDown, and wrapped marks the second phase, in which the newly selected level
     * moves in.
     */
    boolean scrollingUp;
    boolean scrollingDown;
    boolean wrapped;
    /**
     * 1 while the pack list is requested, 0 while a pack is downloaded; update and paint pick
     * their branch from it.
     */
    int downloadMode;
    /**
     * pendingPlay and pendingPackList make a confirm take two presses; confirmSelection and
     * cancelSelection clear them.
     */
    boolean pendingPlay;
    boolean pendingPackList;
    /**
     * Index into packs of the pack saved last, or -1 when none has been saved; the play item and
     * flag 524288 depend on it.
     */
    int playingIndex = -1;

    /**
     * Number of filled entries in packs, set by parsePackList; scanStoredPacks builds one menu
     * item per entry.
     */
    int packCount;
    /**
     * Draws and animates two extra background elements for modes 2 and 3; initMenus creates it
     * once and loads it.
     */
    MenuPainter listPainter;
    DownloadRequest downloadRequest;
    LevelEntry[] packs;
    /**
     * Endpoint used for both the pack list and pack downloads, read from an app property in
     * enterMenuScreen.
     */
    String packListUrl;
    /**
     * buildMenus links the tree: the main menu leads to level select, downloads, the root menu
     * (level, difficulty, stage and grade menus), settings and help; the download menu leads to
     * the confirm menu, and scanStoredPacks builds the pack menu.
     */
    MenuItem[] mainMenuItems;
    Menu mainMenu;

    MenuItem[] optionItems;
    Menu levelSelectMenu;
    MenuItem[] rootItems;
    Menu rootMenu;
    MenuItem[] settingsItems;
    Menu settingsMenu;
    /**
     * Positions of the setting rows inside settingsItems, written each update while the settings
     * menu is shown and read by enterMenuScreen.
     */
    int soundItemIndex;
    int vibrateItemIndex;
    int helpItemIndex;
    int controlsItemIndex;
    int mirrorItemIndex;
    int sizeItemIndex;
    MenuItem[] levelItems;
    Menu levelMenu;
    MenuItem[] difficultyItems;
    Menu difficultyMenu;
    MenuItem[] stageItems;
    Menu stageMenu;
    MenuItem[] gradeItems;
    Menu gradeMenu;
    MenuItem[] helpItems;
    Menu helpMenu;
    MenuItem[] downloadItems;
    Menu downloadMenu;
    MenuItem[] packItems;
    Menu packMenu;
    MenuItem[] confirmItems;
    Menu confirmMenu;

    /**
     * The menu that handleKeys, update and paint act on; null after leaveMenuScreen.
     */
    Menu currentMenu;

    /**
     * Text lines and their packed row counts and style bits for textState 1, both sized 128 by
     * loadTextLines and dropped by clearTextLines.
     */
    String[] wrappedLines;
    int[] lineHeights;
    public static boolean debugEnabled = false;


    /**
     * Runs the action of the selected item. One item can carry several flag bits, and they are
     * checked in this order. Bit 2097152 needs two presses: the first press shows text 27, arms
     * pendingPackList and returns.
     */
    void runItemAction() {
        // Resets the label scroller so the next screen's selected label starts from its first
        // character.
        this.activeItemIndex = -1;
        this.textReset = true;
        this.lastDrawnIndex = 0;

        TextTable textTable = this.game.textTable;
        MenuItem selectedItem = this.currentMenu.items[this.currentMenu.selected];
        int flags = selectedItem.flags;

        // The flags are tested in sequence and several may fire for one item. On the first press
        // this returns before anything else; confirmSelection calls back in with pendingPackList
        // still set, so the test fails and the item's flag 4 then opens the confirm menu.
        if ((flags & 2097152) != 0 && !pendingPackList) {
            setQuestionText(27);
            pendingPackList = true;
            return;
        }

        // Flag 1 belongs to the last main menu item; confirming question 17 reaches the flag 1
        // branch of confirmSelection, which sets exitRequested.
        if ((flags & 1) != 0) {
            setQuestionText(17);
        }

        // Flag 2 behaves like the back key.
        if ((flags & 2) != 0) {
            goBack();
        }

        if ((flags & 33554432) != 0) {
            exitToPlatform();
        }

        // Pack items carry flag 1048576 and the pack index in param. The description opens as a
        // question; if a pack was already saved, pendingPlay makes the first confirm show text 56
        // instead of starting a download.
        if ((flags & 1048576) != 0) {

            setQuestionString(packs[selectedItem.param].description);
            if (playingIndex >= 0) {
                pendingPlay = true;
            }
        }

        // An item without flag 524288 clears resumeMode in the else branch, so resumeMode stays
        // true only after starting a saved pack; paintMenu uses it to choose between
        // currentPalette and the per-level palettes.
        if ((flags & 524288) != 0) {
            if (playingIndex < 0) {
                setNoticeString(textTable.strings[412]);
                // With no saved pack, only notice 412 opens, and the return skips every later
                // flag.
                return;
            }
            this.game.selectLevel(0);
            this.game.randomMode = false;
            this.game.resumeMode = true;
            this.game.packMode = true;
            this.game.startLevel = -1;
            this.game.flushState();
            this.game.setScreen(8192);
        } else {

            this.game.resumeMode = false;
        }

        // optionItems 0 and 1 carry params 31 and 32; the other entries carry level numbers from 0
        // up.
        if ((flags & 8) != 0) {

            // Selecting one of the stage levels (0-30)
            if (selectedItem.param >= 0 && selectedItem.param <= 30) {
                this.game.randomMode = false;
                this.game.packMode = true;
                this.game.selectLevel(selectedItem.param);
                this.game.startLevel = -1;
                this.game.flushState();
                this.game.setScreen(8192);
            } else if (selectedItem.param == 31 || selectedItem.param == 32) {

                // Both special entries set up a random run that differs only in difficulty (0 or
                // 1) and startLevel, so param 31 yields difficulty 0 with startLevel 0, and 32
                // yields difficulty 1 with startLevel 0x29A.
                this.game.rngSeed = 0x539;
                this.game.gameMode = 2;
                this.game.difficulty = (selectedItem.param == 31) ? 0 : 1;
                this.game.packMode = false;
                this.game.randomMode = true;
                this.game.startLevel = (selectedItem.param == 31) ? 0 : 0x29A;
                this.game.showTitle = false;
                this.game.timeLimit = 0x26F;
                this.game.goalScore = 100;
                this.game.flushState();
                this.game.setScreen(8192);
            }
        }

        // Help items map their param to a text offset. For example, param 4 gives offset 37, and
        // with currentLanguage 1 the text loaded is 37 + 14 = 51. An unknown param fires the
        // assertion and falls back to offset 29.
        if ((flags & 262144) != 0) {
            int offset;
            switch (selectedItem.param) {
            case 0:
                offset = 26;
                break;
            case 1:
                offset = 27;
                break;
            case 2:
                offset = 28;
                break;
            case 3:
                offset = 29;
                break;
            case 4:
                offset = 37;
                break;
            case 5:
                offset = 38;
                break;
            default:
                GameCanvas.assertAt(0, "c:\\dvlproj\\acme\\dvl\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 210);
                offset = 29;
                break;
            }
            this.game.flushState();
            // Each language has a block of 14 text entries
            beginText(offset + (14 * LanguageTable.currentLanguage), true);
        }

        // Settings actions on confirm. Unlike the left/right handlers, param 93 opens question 16
        // here, and size toggles between 1 and 2 instead of stepping.
        if ((flags & 131072) != 0) {
            switch (selectedItem.param) {
            case 90:
                this.game.toggleSound();
                break;
            case 91:
                this.game.toggleVibrate();
                break;
            case 93:
                setQuestionText(16);
                break;
            case 94:
                this.game.controlsOn = !this.game.controlsOn;
                break;
            case 95:
                this.game.mirrorOn = !this.game.mirrorOn;
                break;
            case 96:
                if (this.game.sizeSetting == 1) {
                    this.game.sizeSetting = 2;
                } else {
                    this.game.sizeSetting = 1;
                }
                break;
            case 97:
                // The language index wraps to 0 past the last name, and then the strings and text
                // table are reloaded so every label changes at once.
                LanguageTable.currentLanguage++;
                if (LanguageTable.currentLanguage == LanguageTable.languageNames.length) {
                    LanguageTable.currentLanguage = 0;
                }
                this.game.reloadStrings();
                this.game.flushState();
                this.game.textTable.reload(0);
                break;
            }
        }

        // The parent is set on every entry, so goBack returns to whichever menu the submenu was
        // opened from; an item with flag 4 and no submenu does nothing here.
        if ((flags & 4) != 0) {
            if (selectedItem.submenu != null) {
                selectedItem.submenu.parent = this.currentMenu;
                switchMenu(selectedItem.submenu);
            }

        }
    }


    /**
     * Keeps the selection inside the window of visibleItems enabled items that starts at topIndex.
     * A selection above the window becomes the new top. Otherwise it walks back over enabled
     * items, and if it finds visibleItems of them before reaching topIndex it makes the selection
     * the last visible row. Example: visibleItems 4, topIndex 0 and selected 5 with all items
     * enabled counts 4, 3 and 2, so topIndex becomes 2 and rows 2 to 5 are shown.
     */
    void scrollToSelection() {
        if (this.topIndex <= this.currentMenu.selected) {
            int start = 1;
            int idx = this.currentMenu.selected;
            while (true) {
                --idx;
                if (idx >= 0) {
                    if (!this.currentMenu.items[idx].disabled) {
                        start++;
                        if (start >= this.visibleItems) {
                            this.topIndex = idx;
                            return;
                        }
                    }
                    if (idx > topIndex) {
                        continue;
                    }
                    return;
                }
                return;
            }
        } else {
            this.topIndex = this.currentMenu.selected;
            return;
        }
    }



    /**
     * Right-key action for setting items (flag 131072). Size steps 1 to 2 and wraps back to 1;
     * param 93 has no case here, so it does nothing sideways.
     */
    void runCycleForward() {
        MenuItem item = this.currentMenu.items[this.currentMenu.selected];
        if ((item.flags & 131072) != 0) {
            switch (item.param) {
            case 90:
                this.game.toggleSound();
                break;
            case 91:
                this.game.toggleVibrate();
                break;
            case 94:
                this.game.controlsOn = !this.game.controlsOn;
                break;
            case 95:
                this.game.mirrorOn = !this.game.mirrorOn;
                break;
            case 96:
                this.game.sizeSetting++;
                if (this.game.sizeSetting > 2) {
                    this.game.sizeSetting = 1;
                }
                break;
            case 97:
                LanguageTable.currentLanguage++;
                if (LanguageTable.currentLanguage == LanguageTable.languageNames.length) {
                    LanguageTable.currentLanguage = 0;
                }
                this.game.reloadStrings();
                this.game.flushState();
                this.game.textTable.reload(0);
                break;
            }
        }
    }


    /**
     * Left-key twin of runCycleForward: size steps down and wraps from 1 to 2, and the language
     * index wraps from 0 to the last name.
     */
    void runCycleBack() {
        MenuItem item = this.currentMenu.items[this.currentMenu.selected];
        if ((item.flags & 131072) != 0) {
            switch (item.param) {
            case 90:
                this.game.toggleSound();
                break;
            case 91:
                this.game.toggleVibrate();
                break;
            case 94:
                this.game.controlsOn = !this.game.controlsOn;
                break;
            case 95:
                this.game.mirrorOn = !this.game.mirrorOn;
                break;
            case 96:
                this.game.sizeSetting--;
                if (this.game.sizeSetting < 1) {
                    this.game.sizeSetting = 2;
                }
                break;
            case 97:
                LanguageTable.currentLanguage--;
                if (LanguageTable.currentLanguage < 0) {
                    LanguageTable.currentLanguage = LanguageTable.languageNames.length - 1;
                }
                this.game.reloadStrings();
                this.game.flushState();
                this.game.textTable.reload(0);
                break;
            }
        }
    }


    /**
     * Leaving the confirm menu first cancels the transfer; the menu only changes once the request
     * reports state 6, and otherwise update's case 6 finishes the step later.
     */
    void goBack() {
        if (this.currentMenu == this.confirmMenu) {
            cancelDownload();
            if (this.downloadRequest.state != 6) {
                return;
            }
        }
        if (this.currentMenu.parent != null) {
            // Leaving settings calls refresh on the canvas before the parent menu is shown.
            if (this.currentMenu == this.settingsMenu) {
                this.game.refresh();
            }
            switchMenu(this.currentMenu.parent);
        } else {
            // Only a menu without a parent gets here. Back then moves the main menu's selection to
            // its last entry, the quit item, and asks question 17; confirming it exits through
            // flag 1 in confirmSelection.
            this.mainMenu.selected = this.mainMenu.count - 1;
            scrollToSelection();
            this.currentMenu.items[this.currentMenu.selected].flags = 1;
            setQuestionText(17);
        }
    }


    /**
     * Runs when a question box is cancelled. Both pack questions return to the download menu, and
     * clearing pendingPackList makes the next press ask again.
     */
    void cancelSelection() {
        int flags = this.currentMenu.items[this.currentMenu.selected].flags;
        if ((flags & 1048576) != 0) {
            switchMenu(this.downloadMenu);
        }
        if ((flags & 2097152) != 0) {
            switchMenu(this.downloadMenu);
            this.pendingPackList = false;
        }
    }


    /**
     * Hands this host to the platform scene dispatcher and then asks it to show scene 0 with no
     * argument.
     */
    public void exitToPlatform() {
        SceneDispatcher.current.show(this);
        SceneDispatcher.current.show(0, null);
    }

    /**
     * Maps three internal codes to ISO 639-1 codes; any other code is returned lowercased as it
     * is, so "DU" becomes "nl" while "FR" becomes "fr".
     */
    public String getLanguageCode() {
        String code = LanguageTable.languageCodes[LanguageTable.currentLanguage].toLowerCase();
        if (code.equals("du")) {
            return "nl";
        }
        if (code.equals("sp")) {
            return "es";
        }
        if (code.equals("tu")) {
            return "tr";
        } else {
            return code;
        }

    }

    /**
     * Reads a MIDlet application property through MIDlet.getAppProperty.
     */
    public String getAppProperty2(String property) {
        return GameCanvas.midlet.getAppProperty(property);
    }

    public Display getDisplay() {
        return Display.getDisplay(GameCanvas.midlet);
    }

    /**
     * Waits 1.5 seconds, ignoring an interrupt, and then tells the platform that the MIDlet is
     * destroyed.
     */
    public void pauseAndQuit() {
        try {
            Thread.sleep(1500);
        } catch (Exception e) {
        }
        GameCanvas.midlet.notifyDestroyed();
    }

    /**
     * MIDlet.platformRequest asks the device to open the URL; any exception from it is dropped, so
     * a failure leaves the menu as it is.
     */
    public void openPlatformUrl(String url) {
        try {
            GameCanvas.midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Confirm key while a status box is open. When pendingPlay is set, it only shows text 56 and
     * clears the flag. When pendingPackList is set, it requests the pack list and enters the
     * confirm menu through the item's flag 4 before the other branches run.
     */
    void confirmSelection() {
        MenuItem item = this.currentMenu.items[this.currentMenu.selected];
        int flags = item.flags;
        // pendingPlay is checked first, so a pack question whose pack is already saved ends here
        // without a download.
        if (pendingPlay) {

            setQuestionText(56);

            pendingPlay = false;
            return;
        }
        if (pendingPackList) {

            // The list request starts before runItemAction runs, so the confirm menu opens on a
            // live request whose downloadMode is already 1.
            startPackDownload();
            item.submenu = this.confirmMenu;
            runItemAction();
            pendingPackList = false;
        }
        // Only one of these four branches runs, chosen by the first matching flag of the selected
        // item.
        if ((flags & 1) != 0) {
            this.game.exitRequested = true;
            this.game.flushState();
        } else if ((flags & 131072) != 0) {
            // setPaused, refresh and clearOverlays run in between, and vibrateOn is put back
            // afterwards, so whatever those calls do to it is undone.
            boolean saved = this.game.vibrateOn;
            this.game.setPaused(false);
            this.game.refresh();
            this.game.clearOverlays();
            this.game.vibrateOn = saved;
        } else if ((flags & 1048576) != 0) {
            // The confirm menu has mode 4, so paint shows the progress bar for downloadMode 0
            // while update polls the request.
            startDownloadOf(item.param);
            switchMenu(this.confirmMenu);
        } else if ((flags & 33554432) != 0) {
            try {
                // The exit flags are set only when platformRequest returns without an exception.
                GameCanvas.midlet.platformRequest(this.game.message);
                this.game.exitRequested = true;
                GameCanvas.launchRequested = true;
            } catch (Exception ex) {}
        }
    }

    /**
     * Type 0 sets levelBits and stageBits to Integer.MAX_VALUE, every bit but the sign, and the
     * first score of each of 31 levels to the maximum, with each row guarded so a short table
     * skips that row. Type 4 sets difficulty bits and the low 28 grade bits; other types change
     * nothing.
     */
    void resetScores(int type) {
        if (type == 0) {
            this.game.levelBits = Integer.MAX_VALUE;
            this.game.stageBits = Integer.MAX_VALUE;
            for (int i = 0; i < 31; i++) {
                try {
                    this.game.levelScores[i][0] = Integer.MAX_VALUE;
                } catch (Exception e) {}
            }
        } else if (type == 4) {
            this.game.difficultyBits = Integer.MAX_VALUE;
            this.game.gradeBits = 268435455;
        }
    }




    /**
     * Draws only the background for the current menu mode: the title scene for modes 0 and 4, the
     * level planet for 1, and the difficulty and stage pictures for 2 and 3. paint draws the item
     * list and boxes on top afterwards.
     */
    void paintMenu(int height) {

        TextTable textTable = this.game.textTable;


        this.game.clipArea(0, 0, this.game.screenWidth, height);


        MenuItem selectedItem = this.currentMenu.items[this.currentMenu.selected];
        if (this.currentMenu.mode == 0 || this.currentMenu.mode == 4) {
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight, 424888);
            // The four title sprites share one position, the bottom centre of the screen, so they
            // stack into one picture.
            int titleX = (this.game.screenWidth >> 1) - (this.game.spriteWidth(32) >> 1);
            int titleY = this.game.screenHeight - this.game.spriteHeight(32);
            this.game.drawSprite(32, titleX, titleY);
            this.game.drawSprite(74, titleX, titleY);
            this.game.drawSprite(70, titleX, titleY);
            this.game.drawSprite(64, titleX, titleY);
            // Bit 11 of blinkTick (offset by 500) and bit 12 switch two pairs of sprites, so each
            // pair alternates every 2048 and 4096 ticks.
            if (((this.game.blinkTick - 500) & 2048) != 0) {
                this.game.drawSprite(230, this.game.screenWidth - this.game.spriteHeight(230) * 3, this.game.screenHeight - this.game.spriteHeight(230) * 2);
            } else {
                this.game.drawSprite(226, this.game.screenWidth - this.game.spriteHeight(230) * 3, this.game.screenHeight - this.game.spriteHeight(230) * 2);
            }
            if ((this.game.blinkTick & 4096) != 0) {
                this.game.drawSprite(238, this.game.spriteWidth(238) * 2, this.game.screenHeight - this.game.spriteHeight(238) - 5);
            } else {
                this.game.drawSprite(234, this.game.spriteWidth(238) * 2, this.game.screenHeight - this.game.spriteHeight(238) - 5);
            }
            int logoX = (this.game.screenWidth >> 1) - (this.game.spriteWidth(38) >> 1);
            this.game.drawSprite(38, logoX, this.logoY);
            // Two sprites drift along diagonal paths that repeat from blinkTick. For example, at
            // blinkTick 1600, scrollA is 100, so sprite 218 is drawn at x = screenWidth - 100 and
            // y = screenHeight / 4 - 12.
            int scrollA = (this.game.blinkTick >> 4) % 850;
            int scrollB = this.game.screenWidth - scrollA;
            int scrollC = (this.game.screenHeight >> 2) - (scrollA >> 3);
            this.game.drawSprite(218, scrollB, scrollC);
            int scrollD = ((this.game.blinkTick - 3500) >> 3) % 1825;
            int scrollE = scrollD - 50;
            int scrollF = (this.game.screenHeight >> 2) - (scrollD >> 2);
            this.game.drawSprite(214, scrollE, scrollF);
            this.game.drawSprite(242, this.mapX >> 8, this.mapY >> 8);
        } else if (this.currentMenu.mode == 1) {
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight, 986910);
            int bottomY = this.game.screenHeight - this.game.font.height() * 3;
            if (this.game.stageBits != 0) {
                int halfH = this.game.screenHeight >> 1;
                int halfW = this.game.screenWidth >> 1;
                int centerY = halfH;
                int levelIdx = selectedItem.param;
                // Param 666 belongs to the last level item, which is the only one enabled when no
                // stage is unlocked; the planet then shows level 0 and the selection is forced
                // there.
                if (levelIdx == 666) {
                    this.currentMenu.selected = 0;
                    levelIdx = this.currentMenu.items[this.currentMenu.selected].param;
                }
                // The planet radius is a quarter of the screen width plus 0 to 3 pixels that cycle
                // with scrollTicks.
                int pulse = (this.game.screenWidth >> 2) + this.scrollTicks / 4 % 4;
                if (this.scrollingUp) {
                    // swingDist grows from 0 to halfH over 333 ticks in 16.16 fixed point; for
                    // example, with halfH 100 after 166 ticks it is 49. While moving up, the
                    // previous enabled level (one below, wrapping to 30) leaves upward; after
                    // passing a quarter screen above the top, wrapped starts a new timer and the
                    // new level rises from 2 * halfH back to the centre.
                    int swingDist = ((this.scrollTicks - this.scrollStartTime) << 16) / 333 * halfH >> 16;
                    if (this.wrapped) {
                        centerY = (halfH << 1) - swingDist;
                    } else {
                        --levelIdx;
                        if (levelIdx < 0) {
                            levelIdx = 30;
                        }
                        for (; levelIdx > 0 && this.levelMenu.items[levelIdx].disabled; --levelIdx) {}
                        centerY = halfH - swingDist;
                    }
                    if (centerY < (-this.game.screenHeight >> 2)) {
                        this.scrollStartTime = this.scrollTicks;
                        this.wrapped = true;
                    } else if (this.wrapped && centerY < halfH) {
                        centerY = halfH;
                        this.wrapped = false;
                        this.scrollingUp = false;
                    }
                } else if (this.scrollingDown) {
                    // The mirror of the upward swing: the level one above (skipping disabled ones,
                    // or 0 if none) leaves downward, and the new level drops in from the top until
                    // it reaches the centre.
                    int swingDist = ((this.scrollTicks - this.scrollStartTime) << 16) / 333 * halfH >> 16;
                    if (this.wrapped) {
                        centerY = swingDist;
                    } else {
                        ++levelIdx;
                        for (; levelIdx < 30 && this.levelMenu.items[levelIdx].disabled; ++levelIdx) {}
                        if (this.levelMenu.items[levelIdx].disabled) {
                            levelIdx = 0;
                        }
                        centerY = halfH + swingDist;
                    }
                    if (centerY > this.game.screenHeight + (this.game.screenHeight >> 2)) {
                        this.scrollStartTime = this.scrollTicks;
                        this.wrapped = true;
                    } else if (this.wrapped && centerY > halfH) {
                        centerY = halfH;
                        this.wrapped = false;
                        this.scrollingDown = false;
                    }
                }
                // Clamped to 0..29 so the palette and level name lookups stay inside the 30 level
                // rows.
                if (levelIdx > 29) {
                    levelIdx = 29;
                } else if (levelIdx < 0) {
                    levelIdx = 0;
                }
                // Each satellite advances its angle by a different step every frame, so the four
                // orbits drift apart. The angles start at different values in enterMenuScreen.
                this.spinA += 777;
                this.spinB += 333;
                this.spinC += 1337;
                this.spinD += 2550;
                int ballSize = pulse + 15;
                // sinOf and cosOf results are treated as 14-bit fractions by the >> 14, so each
                // offset is at most the orbit radius. The dot size grows with the depth offset,
                // for example 6 * (dy + 2 * size) / size runs from 6 at the far side to 18 at the
                // near side.
                int sinU = this.game.sinOf(this.spinA);
                int ballDx = ballSize * this.game.cosOf(this.spinA) >> 14;
                int ballDy = ballSize * sinU >> 14;
                int ballW = 6 * (ballDy + ballSize + ballSize) / ballSize;
                int ballShadow = ballDy * 16 / ballSize;
                int ball2Size = pulse + 20;
                int sinV = this.game.sinOf(this.spinB);
                int ball2Dx = ball2Size * this.game.cosOf(this.spinB) >> 14;
                int ball2Dy = ball2Size * sinV >> 14;
                int ball2W = 4 * (ball2Dy + ball2Size + ball2Size) / ball2Size;
                int ball2Shadow = ball2Dy * 20 / ball2Size;
                int ball3Size = pulse + 5;
                int sinW = this.game.sinOf(this.spinC);
                int ball3Dx = ball3Size * this.game.cosOf(this.spinC) >> 14;
                int ball3Dy = ball3Size * sinW >> 14;
                int ball3W = 2 * (ball3Dy + ball3Size + ball3Size) / ball3Size;
                int ball3Shadow = ball3Dy * 8 / ball3Size;
                int ball4Size = ballW + 9;
                int sinX = this.game.sinOf(this.spinD);
                int ball4Dx = ball4Size * this.game.cosOf(this.spinD) >> 14;
                int ball4Dy = ball4Size * sinX >> 14;
                int ball4W = ballW / 3;
                // Satellites with a zero or negative depth offset are drawn before the planet and
                // so appear behind it; the same tests after the planet draw the near ones on top.
                if (ball2Shadow <= 0) {
                    this.game.drawDot(halfW + ball2Dx, centerY + ball2Shadow, ball2W, 0, 255, 0);
                }
                if (ballShadow <= 0) {
                    // Satellite 4 circles satellite 1, and its own depth sign decides which of the
                    // two is painted first.
                    if (ball4Dy < 0) {
                        this.game.drawDot(halfW + ballDx + ball4Dx, centerY + ballShadow, ball4W, 255, 255, 255);
                        this.game.drawDot(halfW + ballDx, centerY + ballShadow, ballW, 255, 0, 0);
                    } else {
                        this.game.drawDot(halfW + ballDx, centerY + ballShadow, ballW, 255, 0, 0);
                        this.game.drawDot(halfW + ballDx + ball4Dx, centerY + ballShadow, ball4W, 255, 255, 255);
                    }
                }
                if (ball3Shadow <= 0) {
                    this.game.drawDot(halfW + ball3Dx, centerY + ball3Shadow, ball3W, 0, 0, 255);
                }
                int eyeA = pulse - 28;
                int eyeB = pulse - 12;
                int eyeC = pulse - 8;
                int eyeD = pulse - 2;
                // Five concentric discs, the largest first, take their colours from consecutive
                // triples of either the running palette (after resuming a pack) or the level's own
                // palette row.
                this.game.drawDot(halfW, centerY, pulse, this.game.resumeMode ? this.game.currentPalette[6] : this.game.palettes[levelIdx][6],
                                  this.game.resumeMode ? this.game.currentPalette[7] : this.game.palettes[levelIdx][7],
                                  this.game.resumeMode ? this.game.currentPalette[8] : this.game.palettes[levelIdx][8]);
                this.game.drawDot(halfW, centerY, eyeD, this.game.resumeMode ? this.game.currentPalette[3] : this.game.palettes[levelIdx][3],
                                  this.game.resumeMode ? this.game.currentPalette[4] : this.game.palettes[levelIdx][4],
                                  this.game.resumeMode ? this.game.currentPalette[5] : this.game.palettes[levelIdx][5]);
                this.game.drawDot(halfW, centerY, eyeC, this.game.resumeMode ? this.game.currentPalette[0] : this.game.palettes[levelIdx][0],
                                  this.game.resumeMode ? this.game.currentPalette[1] : this.game.palettes[levelIdx][1],
                                  this.game.resumeMode ? this.game.currentPalette[2] : this.game.palettes[levelIdx][2]);
                this.game.drawDot(halfW, centerY, eyeB, this.game.resumeMode ? this.game.currentPalette[6] : this.game.palettes[levelIdx][6],
                                  this.game.resumeMode ? this.game.currentPalette[7] : this.game.palettes[levelIdx][7],
                                  this.game.resumeMode ? this.game.currentPalette[8] : this.game.palettes[levelIdx][8]);
                this.game.drawDot(halfW, centerY, eyeA, this.game.resumeMode ? this.game.currentPalette[0] : this.game.palettes[levelIdx][0],
                                  this.game.resumeMode ? this.game.currentPalette[1] : this.game.palettes[levelIdx][1],
                                  this.game.resumeMode ? this.game.currentPalette[2] : this.game.palettes[levelIdx][2]);
                if (ball3Shadow > 0) {
                    this.game.drawDot(halfW + ball3Dx, centerY + ball3Shadow, ball3W, 0, 0, 255);
                }
                if (ballShadow > 0) {
                    if (ball4Dy < 0) {
                        this.game.drawDot(halfW + ballDx + ball4Dx, centerY + ballShadow, ball4W, 255, 255, 255);
                        this.game.drawDot(halfW + ballDx, centerY + ballShadow, ballW, 255, 0, 0);
                    } else {
                        this.game.drawDot(halfW + ballDx, centerY + ballShadow, ballW, 255, 0, 0);
                        this.game.drawDot(halfW + ballDx + ball4Dx, centerY + ballShadow, ball4W, 255, 255, 255);
                    }
                }
                if (ball2Shadow > 0) {
                    this.game.drawDot(halfW + ball2Dx, centerY + ball2Shadow, ball2W, 0, 255, 0);
                }
                // The level name is drawn twice through two drawString overloads, then the best
                // score goes one font row plus 2 pixels below it.
                this.game.font.drawString(this.game.textTable.strings[102 + levelIdx], 0, this.game.textTable.strings[102 + levelIdx].length(), this.game.screenWidth - 10, this.game.screenWidth >> 1, bottomY, 9, 2);
                this.game.font.drawString(this.game.textTable.strings[102 + levelIdx], 0, this.game.textTable.strings[102 + levelIdx].length(), this.game.screenWidth - 10, this.game.screenWidth >> 1, bottomY, 9, 2, -1, -1);
                int labelY = bottomY + this.game.font.height() + 2;
                this.game.drawNumber(this.game.screenWidth >> 1, labelY, 9, false, this.game.levelScores[levelIdx][0]);
                // The up and down hints blink every 512 ticks, and only when stageBits is above 1.
                if (this.game.stageBits > 1 && (this.game.blinkTick >> 9 & 0x1) != 0x0) {
                    this.game.drawSprite(186, (this.game.screenWidth >> 1) - 4, bottomY - this.game.font.height() - this.game.spriteHeight(186) - 2);
                    this.game.drawSprite(222, (this.game.screenWidth >> 1) - 4, bottomY + this.game.font.height() + 5);
                }
            } else {
                // With no stage bit set, text 423 replaces the planet.
                this.game.font.drawString(textTable.strings[423], 0, textTable.strings[423].length(), this.game.screenWidth - 16, this.game.screenWidth >> 1, bottomY, 5, 0, -1, -1);
            }
        } else if (this.currentMenu.mode == 2) {
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight, 2789045);
            int rowY = this.game.screenHeight - 19;
            this.listPainter.drawAt(0, 0, false);
            this.listPainter.drawAt(this.game.screenWidth - 30, this.game.screenHeight * 3 >> 2, false);
            // Param 8 is the last difficulty item, which has no picture; the other params are
            // passed through bitIndex to pick a row of itemSprites, whose column 0 is a text id
            // and column 1 a sprite.
            if (selectedItem.param != 8) {
                int itemIdx = this.game.bitIndex(selectedItem.param);
                int nameId = this.game.itemSprites[itemIdx][0];
                this.game.font.drawString(textTable.strings[nameId], 0, textTable.strings[nameId].length(), this.game.screenWidth - 20, this.game.screenWidth >> 1, rowY, 9, 0, -1, -1);
                int spriteId = this.game.itemSprites[itemIdx][1];
                int spriteX = this.game.screenWidth - this.game.spriteWidth(spriteId) >> 1;
                int spriteY = this.game.screenHeight - this.game.spriteHeight(spriteId) >> 1;
                this.game.drawSprite(spriteId, spriteX, spriteY);
            }
            // The hints need a low-nibble value above 1; when the low four difficulty bits are all
            // clear, text 422 is drawn instead.
            if ((this.game.difficultyBits & 0xF) > 0) {
                if ((this.game.difficultyBits & 0xF) > 1 && (this.game.blinkTick >> 9 & 0x1) != 0x0) {
                    this.game.drawSprite(186, (this.game.screenWidth >> 1) - 4, rowY - this.game.font.height() - this.game.spriteHeight(186) - 2);
                    this.game.drawSprite(222, (this.game.screenWidth >> 1) - 4, rowY + 2);
                }
            } else {
                this.game.font.drawString(textTable.strings[422], 0, textTable.strings[422].length(), this.game.screenWidth - 16, this.game.screenWidth >> 1, rowY, 9, 0, -1, -1);
            }
        } else if (this.currentMenu.mode == 3) {
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight, 424888);
            this.listPainter.drawAt(0, 0, false);
            this.listPainter.drawAt(this.game.screenWidth - 30, this.game.screenHeight * 3 >> 2, false);
            int rowY = this.game.screenHeight - 19;
            // Param 16384 is the last stage item; the others use bitIndex minus 1 as the
            // itemSprites row and column 4 as the sprite.
            if (selectedItem.param != 16384) {
                int itemIdx = this.game.bitIndex(selectedItem.param) - 1;
                int nameId = this.game.itemSprites[itemIdx][0];
                this.game.font.drawString(textTable.strings[nameId], 0, textTable.strings[nameId].length(), this.game.screenWidth - 4, this.game.screenWidth >> 1, rowY, 9, 0, -1, -1);
                int spriteIdx = this.game.itemSprites[itemIdx][4];
                int spriteW = this.game.screenWidth - this.game.spriteWidth(spriteIdx);
                int spriteH = this.game.screenHeight - this.game.spriteHeight(spriteIdx);
                this.game.drawSprite(spriteIdx, spriteW >> 1, spriteH >> 1);
            }
            // Hints need the bits above the low nibble to exceed 32, and text 424 appears only
            // when none of them is set, so for values from 1 to 32 neither is drawn.
            if ((this.game.difficultyBits & 0xFFFFFFF0) > 32) {
                if ((this.game.blinkTick >> 9 & 0x1) != 0x0) {
                    this.game.drawSprite(186, (this.game.screenWidth >> 1) - 4, rowY - this.game.font.height() - this.game.spriteHeight(186) - 2);
                    this.game.drawSprite(222, (this.game.screenWidth >> 1) - 4, rowY + 2);
                }
            } else if ((this.game.difficultyBits & 0xFFFFFFF0) == 0) {
                this.game.font.drawString(textTable.strings[424], 0, textTable.strings[424].length(), this.game.screenWidth - 16, this.game.screenWidth >> 1, rowY - 30, 1, 0, -1, -1);
            }
        }
    }

    // Displays a temp line of text

    void setQuestionText(int id) {
        // Shows a text-table string in textState 3, which accepts confirm and cancel. The return
        // value of drawString, a row count, sets statusRows for the box and its scroll limits.
        // The previous state is saved.
        this.prevTextState = this.textState;
        this.textState = 3;
        this.pendingTextId = id;
        this.textToDraw = this.game.textTable.strings[id];
        this.statusRows = this.game.font.drawString(this.game.textTable.strings[id], 0, this.game.textTable.strings[id].length(), this.listWidth - this.columnPadding - this.columnPadding, this.listLeft, this.game.screenHeight - this.listBottomGap, 1, this.lineSpacing);
        // The scroll restarts at the top so an offset left by a longer earlier box cannot start
        // past the new text.
        this.scrollOffset = 0;
    }

    /**
     * Same as setQuestionText, but uses textState 4, which any confirm or back key closes.
     */
    void setNoticeText(int id) {
        this.prevTextState = this.textState;
        this.textState = 4;
        this.pendingTextId = id;
        this.textToDraw = this.game.textTable.strings[id];
        this.statusRows = this.game.font.drawString(this.game.textTable.strings[id], 0, this.game.textTable.strings[id].length(), this.listWidth - this.columnPadding - this.columnPadding, this.listLeft, this.game.screenHeight - this.listBottomGap, 1, this.lineSpacing);
        this.scrollOffset = 0;
    }


    /**
     * Literal-string form of setNoticeText, used for messages not in the text table; pendingTextId
     * -1 records that there is no id.
     */
    void setNoticeString(String text) {
        this.prevTextState = this.textState;
        this.textState = 4;
        this.pendingTextId = -1;
        this.textToDraw = text;
        this.statusRows = this.game.font.drawString(this.textToDraw, 0, this.textToDraw.length(), this.listWidth - this.columnPadding - this.columnPadding, this.listLeft, this.game.screenHeight - this.listBottomGap, 1, this.lineSpacing);
        this.scrollOffset = 0;
    }

    /**
     * Literal-string form of setQuestionText; pack descriptions from the downloaded list open
     * through it.
     */
    void setQuestionString(String text) {
        this.prevTextState = this.textState;
        this.textState = 3;
        this.pendingTextId = -1;
        this.textToDraw = text;
        this.statusRows = this.game.font.drawString(this.textToDraw, 0, this.textToDraw.length(), this.listWidth - this.columnPadding - this.columnPadding, this.listLeft, this.game.screenHeight - this.listBottomGap, 1, this.lineSpacing);
        this.scrollOffset = 0;
    }

    // Sets the current menu being displayed
    void switchMenu(Menu target) {
        // Cached images are released and a collection is requested before any sprites of the next
        // menu are set up.
        this.game.releaseCache();
        System.gc();
        // The sprites of the menu being left are hidden, using the same ids that the entry
        // branches below pass to setFlag.
        if (this.currentMenu == this.difficultyMenu) {
            this.game.hideItem(22);
            this.game.hideItem(26);
            this.game.hideItem(18);
        } else if (this.currentMenu == this.stageMenu) {
            this.game.hideItem(132);
            this.game.hideItem(160);
            this.game.hideItem(152);
            this.game.hideItem(156);
            this.game.hideItem(140);
            this.game.hideItem(148);
            this.game.hideItem(128);
            this.game.hideItem(144);
            this.game.hideItem(164);
            this.game.hideItem(136);
            this.game.hideItem(90);
            this.game.hideItem(118);
            this.game.hideItem(110);
            this.game.hideItem(114);
            this.game.hideItem(98);
            this.game.hideItem(106);
            this.game.hideItem(86);
            this.game.hideItem(102);
            this.game.hideItem(122);
            this.game.hideItem(94);
        } else if (this.currentMenu == this.levelMenu || this.currentMenu == this.gradeMenu) {

        }
        this.currentMenu = target;
        // Every menu opens with its list window at the top; scrollToSelection at the end moves it
        // to the chosen default.
        this.topIndex = 0;
        try {
            if (this.currentMenu == this.levelSelectMenu) {
                // With no level bits, the default depends on levelUnlockCount: 0 selects entry 0,
                // anything else entry 1.
                if (this.game.levelBits == 0) {
                    if (this.game.levelUnlockCount == 0) {
                        this.currentMenu.selected = 0;
                    } else {
                        this.currentMenu.selected = 1;
                    }
                } else {
                    // Select the first stage that is not yet set in stageBits
                    int bit = this.game.bitIndex(~(this.game.stageBits));
                    // The + 2 skips the two leading special entries, whose params are 31 and 32; a
                    // result past the end falls back to entry 0.
                    this.currentMenu.selected = (bit + 2);
                    if (this.currentMenu.selected >= this.currentMenu.count) {
                        this.currentMenu.selected = 0;
                    }
                }
            } else if (this.currentMenu == this.difficultyMenu) {
                this.game.setFlag(22, false);
                this.game.setFlag(26, false);
                this.game.setFlag(18, false);
                // With no difficulty unlocked, the only enabled entry is item 3, the back item, so
                // it is selected.
                if ((this.game.difficultyBits & 0xF) == 0) {
                    this.currentMenu.selected = 3;
                } else {
                    this.currentMenu.selected = this.game.bitIndex(this.game.difficultyIndex & 0xF);
                }
            } else if (this.currentMenu == this.stageMenu) {

                this.game.setFlag(132, false);
                this.game.setFlag(160, false);
                this.game.setFlag(152, false);
                this.game.setFlag(156, false);
                this.game.setFlag(140, false);
                this.game.setFlag(148, false);
                this.game.setFlag(128, false);
                this.game.setFlag(144, false);
                this.game.setFlag(164, false);
                this.game.setFlag(136, false);
                this.game.setFlag(90, false);
                this.game.setFlag(118, false);
                this.game.setFlag(110, false);
                this.game.setFlag(94, false);
                this.game.setFlag(122, false);
                this.game.setFlag(86, false);
                this.game.setFlag(102, false);
                this.game.setFlag(106, false);
                this.game.setFlag(98, false);
                this.game.setFlag(114, false);

                this.currentMenu.selected = this.game.bitIndex(this.game.difficultyBits & 0xFFFFFFF0);
                // Stage params start at bit 4 (16), so bit 4 maps to item 0; a result below 0
                // selects item 10, the back item.
                this.currentMenu.selected = this.currentMenu.selected - 4;
                if (this.currentMenu.selected < 0) {
                    this.currentMenu.selected = 10;
                }
            } else if (this.currentMenu == this.levelMenu) {
                this.currentMenu.selected = this.game.highestBit(this.game.stageBits);
            } else if (this.currentMenu == this.gradeMenu) {
                // With no grade bit set, item 5 is the one entry updateItemStates leaves enabled.
                if ((this.game.gradeBits & 0xFFFFFFF) == 0) {
                    this.gradeMenu.selected = 5;
                } else {
                    this.gradeMenu.selected = 0;
                }
            }
        } catch (Exception e) {
        }
        scrollToSelection();
    }

    /**
     * Sets up shared text state and builds every menu. It must run before enterMenuScreen, which
     * reads settingsItems.
     */
    void initMenus() {
        this.foregroundColor = 16777215;
        this.textColor = 0;
        this.savedTextColor = 0;
        // Shared buffer of 64 lines on the canvas; disposeMenus sets it back to null.
        this.game.textLines = new String[64];
        this.dimmed = false;
        this.textState = 0;
        this.game.setFlag(588, false);
        this.visibleItems = 0;
        // The painter is created once and kept across calls, but it is re-linked to the canvas and
        // reloaded each time.
        if (this.listPainter == null) {
            this.listPainter = new MenuPainter();
        }
        this.listPainter.game = this.game;
        this.listPainter.load();
        onEnter();
        buildMenus();
        // The saved colours are copied after the menus are built, so drawing starts with textColor
        // for unselected rows and foregroundColor for the selected one.
        this.savedBackground = this.textColor;
        this.savedForeground = this.foregroundColor;
    }


    /**
     * Undoes initMenus: releases canvas assets, hides sprite 588, runs both exit hooks and drops
     * the shared line buffer.
     */
    void disposeMenus() {
        this.game.releaseAssets();
        this.game.hideItem(588);
        onExit();
        onLeave();
        this.game.textLines = null;
    }



    /**
     * Called with the elapsed time dt. Animation always advances; input repeat, text scrolling and
     * download polling then run only while no box or centred message is open.
     */
    void update(int dt) {
        this.scrollTicks += dt;
        this.frameCount++;
        // The canvas can ask for notice 26 through pendingStatus; it is shown once and the request
        // is cleared.
        if (this.game.pendingStatus) {
            setNoticeText(26);
            this.game.pendingStatus = false;
        }
        this.listPainter.advance(dt, false);
        int diff = 8 - this.logoY;
        // The logo eases toward y = 8 by a 1/256 share of the gap per dt unit plus one pixel. From
        // -40 with dt 64 it moves 13. With dt from 1 to 256 it comes to rest at 9, where the step
        // is -1 + 1.
        this.logoY += (diff * dt >> 8) + 1;
        int since = this.game.blinkTick - this.lastTurnTime;
        int turnFlag;
        // A turn always happens below speed 10, never above 15, and in between only once the time
        // since the last turn beats a random value from 0 to 4095.
        if (Math.abs(this.velocityX) < 10) {
            turnFlag = 1;
        } else if (Math.abs(this.velocityX) > 15) {
            turnFlag = 0;
        } else {
            turnFlag = (since > (this.game.nextRandom() >> 4 & 0xFFF) ? 1 : 0);
        }
        if (turnFlag != 0) {
            // The sideways push lies between -2047 and 2048 and is flipped toward the screen when
            // the sprite is already off the left or right edge. The vertical push lies between
            // -1279 and 768, so turns tend upward.
            int steer = (this.game.nextRandom() >> 4 & 0xFFF) - 2047;
            if (this.mapX < 0 && steer < 0) {
                steer = -steer;
            } else if (this.mapX > this.game.screenWidth << 8 && steer > 0) {
                steer = -steer;
            }
            this.velocityX >>= 2;
            this.velocityX += steer;
            int bounce = (this.game.nextRandom() >> 4 & 0x7FF) - 1279;
            this.velocityY >>= 1;
            this.velocityY += bounce;
            this.lastTurnTime = this.game.blinkTick;
        }
        this.velocityX = this.game.damp(this.velocityX, dt + 1);
        this.velocityY = this.game.damp(this.velocityY, dt + 1);
        // Each call moves accel one sixteenth of the way toward velocity, so direction changes
        // appear smooth.
        this.accelX = this.accelX * 15 + this.velocityX >> 4;
        this.accelY = this.accelY * 15 + this.velocityY >> 4;
        this.mapX += this.accelX * dt >> 7;
        // The constant -300 adds a steady upward drift. Past -20000 (about 78 pixels above the
        // top) the sprite restarts 10 pixels below the bottom centre with no vertical speed.
        this.mapY += (this.accelY - 300) * dt >> 7;
        if (this.mapY < -20000) {
            this.mapX = this.game.screenWidth >> 1 << 8;
            this.mapY = this.game.screenHeight + 10 << 8;
            this.velocityY = 0;
        }
        // Download results are not polled while a box is open, so a finished transfer waits until
        // the box is closed.
        if (this.textState >= 2) {
            return;
        }
        if (this.isFading) {
            int fade = 4608 * dt / 1000;
            this.fadeTimer -= fade;
            // Once the full scroll of every row is done, the fade ends by sending the back key
            // bit, which closes the text through handleKeys.
            if ((this.fadeTimer >> 8) <= -this.rowHeight) {
                this.fadeTimer = 0;
                this.topRow++;
                if (this.topRow >= this.totalRows) {
                    this.isFading = false;
                    handleKeys(64);
                }
            }
        } else {
            // idleTicks drives key repeat: handleKeys stores the held direction in inputMode and
            // resets it, and the steps below fire each time enough dt has built up.
            this.game.idleTicks += dt;
            if (this.textState == 1) {
                // In the text reader, a held key scrolls one row every 100 units. Downward it
                // stops once topRow reaches totalRows minus visible rows plus 2; for example, with
                // 20 visible rows, topRow stops at totalRows - 18.
                if (this.game.idleTicks > 100) {

                    this.game.idleTicks = 0;
                    if ((this.game.inputMode & 0x1) == 0x1 || (this.game.inputMode & 0x40000) == 0x40000) {
                        if (this.topRow > 0) {
                            this.topRow--;
                            if (this.topRow < 0) {
                                this.topRow = 0;
                            }
                        }
                    } else if (((this.game.inputMode & 0x2) == 0x2 || (this.game.inputMode & 0x1000000) == 0x1000000)
                               && (this.topRow + (this.listHeight / this.rowHeight) - 2) < this.totalRows) {
                        this.topRow++;
                    }

                }
            } else {



                // In menus the repeat is slower, one step every 400 units, using the same
                // inputMode bits that handleKeys set.
                if (this.game.idleTicks > 400) {

                    this.game.idleTicks = 0;
                    if ((this.game.inputMode & 0x1) == 0x1 || (this.game.inputMode & 0x40000) == 0x40000) {
                        cycleBackward();
                    } else if ((this.game.inputMode & 0x2) == 0x2 || (this.game.inputMode & 0x1000000) == 0x1000000) {
                        cycleForward();
                    } else if ((this.game.inputMode & 0x4) == 0x4 || (this.game.inputMode & 0x100000) == 0x100000) {
                        runCycleBack();
                    } else if ((this.game.inputMode & 0x8) == 0x8 || (this.game.inputMode & 0x400000) == 0x400000) {
                        runCycleForward();
                    }
                }
                if (this.currentMenu == this.confirmMenu) {
                    switch (this.downloadRequest.state) {
                    // State 1 carries the received data; what happens next depends on whether the
                    // list or a pack was requested.
                    case 1:
                        if (this.downloadMode == 1) {
                            if (!isPackListValid()) {
                                // A reply that starts with "E011" gets its own message. Any other
                                // invalid reply shows the generic text 171, however short.
                                if ((new String(this.downloadRequest.data, 0, this.downloadRequest.length)).startsWith("E011")) {
                                    setNoticeText(175);
                                } else {
                                    setNoticeString(this.game.textTable.strings[171]);
                                }
                                switchMenu(this.downloadMenu);
                                this.currentMenu.selected = 0;
                                break;
                            }
                            // A valid list replaces the old pack menu: the array is rebuilt from
                            // the reply, items are made for it and space is checked, and then the
                            // pack menu is shown.
                            clearPackMenus();
                            parsePackList();
                            scanStoredPacks();
                            switchMenu(this.packMenu);
                            this.game.refresh();
                            break;
                        }
                        if (this.downloadMode == 0) {
                            RecordStore rs = null;
                            try {
                                // The pack is kept as record 1 of the "download" store, added the
                                // first time and overwritten later, from the first length - 1
                                // bytes of the buffer.
                                rs = RecordStore.openRecordStore("download", true);
                                if (rs.getNumRecords() == 0) {
                                    rs.addRecord(this.downloadRequest.data, 0, this.downloadRequest.length - 1);
                                } else {
                                    rs.setRecord(1, this.downloadRequest.data, 0, this.downloadRequest.length - 1);
                                }
                                // playingIndex is set only after the record is written, so the
                                // play item refers to a pack that was actually saved.
                                this.playingIndex = this.packMenu.items[this.packMenu.selected].param;
                                switchMenu(this.downloadMenu);
                                this.currentMenu.selected = 0;
                                setNoticeText(174);
                            } catch (RecordStoreFullException e2) {
                                try {
                                    if (rs != null) {
                                        rs.closeRecordStore();
                                        rs = null;
                                    }
                                    try {
                                        RecordStore.deleteRecordStore("download");
                                    } catch (Exception ex2) {}
                                    RecordStore rs2 = RecordStore.openRecordStore("download", true);
                                    if (rs2.getSizeAvailable() < this.downloadRequest.length) {
                                        setNoticeString(this.game.textTable.strings[170]);
                                        this.playingIndex = -1;
                                    } else {
                                        rs2.addRecord(this.downloadRequest.data, 0, this.downloadRequest.length - 1);
                                        this.playingIndex = this.packMenu.items[this.packMenu.selected].param;
                                        setNoticeText(174);
                                    }
                                    rs2.closeRecordStore();
                                } catch (RecordStoreException e4) {
                                    // a failure while recreating the store is passed on to the caller
                                    throw new RuntimeException(e4.toString());
                                }
                                switchMenu(this.downloadMenu);
                                this.currentMenu.selected = 0;
                                break;
                            } catch (RecordStoreException e3) {
                                setNoticeString("Record Store error whilst saving downloaded level. Please contact Acme Games for support.");
                                switchMenu(this.downloadMenu);
                                this.currentMenu.selected = 0;
                            } finally {
                                try {
                                    if (rs != null) {
                                        rs.closeRecordStore();
                                        rs = null;
                                    }
                                } catch (Exception ex) {}
                            }
                            break;
                        }
                        break;
                    // States 2, 3 and 4 each show their own failure text and return to the
                    // download menu with its first entry selected.
                    case 2:
                        setNoticeText(173);
                        switchMenu(this.downloadMenu);
                        this.currentMenu.selected = 0;
                        break;
                    case 3:
                        setNoticeText(172);
                        switchMenu(this.downloadMenu);
                        this.currentMenu.selected = 0;
                        break;
                    case 4:
                        setNoticeText(171);
                        switchMenu(this.downloadMenu);
                        this.currentMenu.selected = 0;
                        break;
                    case 6:
                        // State 6 follows a cancel; goBack now leaves the confirm menu because the
                        // state test passes, and the request is dropped.
                        goBack();
                        this.downloadRequest = null;
                        break;
                    }
                } else if (this.currentMenu == this.settingsMenu) {
                    // Labels are rewritten every update from the current settings, and the row of
                    // each setting is recorded for enterMenuScreen.
                    int index = 0;

                    this.settingsItems[index].textId = (this.game.soundOn ? 34 : 35);
                    this.soundItemIndex = index++;

                    this.settingsItems[index].textId = (this.game.vibrateOn ? 36 : 37);
                    this.vibrateItemIndex = index++;

                    this.settingsItems[index].textId = 39;
                    this.helpItemIndex = index++;

                    this.settingsItems[index].textId = (this.game.controlsOn ? 41 : 42);
                    this.controlsItemIndex = index++;

                    this.settingsItems[index].textId = (this.game.mirrorOn ? 177 : 176);
                    this.mirrorItemIndex = index++;

                    this.settingsItems[index].textId = (this.game.sizeSetting == 1) ? 43 : 44;
                    this.sizeItemIndex = index++;

                    // index + 1 skips item 6, whose text stays 101, so the language row gets 250
                    // plus the language index; paint draws the language name for any textId of 250
                    // or more.
                    this.settingsItems[index + 1].textId = LanguageTable.currentLanguage + 250;
                }
            }
        }
    }



    /**
     * Enables items from the progress bits. Each list keeps a fallback back item enabled and
     * selected when nothing else is unlocked, so cycleForward and cycleBackward always find an
     * item. handleKeys calls this before every menu key.
     */
    void updateItemStates() {

        this.optionItems[0].disabled = false;
        if (this.game.levelUnlockCount > 0) {
            this.optionItems[1].disabled = false;
        } else {
            this.optionItems[1].disabled = true;
        }

        // optionItems 2 to 31 follow bits 0 to 29 of levelBits; item 0 is always enabled and item
        // 1 needs a positive levelUnlockCount.
        for (int i = 2; i < 32; i++) {
            int bit = 1 << i - 2;
            if ((this.game.levelBits & bit) == bit) {
                this.optionItems[i].disabled = false;
            } else {
                this.optionItems[i].disabled = true;
            }
        }

        boolean allLocked = true;
        // levelItems 0 to 29 follow stageBits bits 0 to 29; the last item, param 666, is shown
        // only when none is set.
        for (int i = 0; i < 30; i++) {
            if ((this.game.stageBits & 1 << i) != 0) {
                this.levelItems[i].disabled = false;
                allLocked = false;
            } else {
                this.levelItems[i].disabled = true;
            }
        }
        if (allLocked) {
            this.levelMenu.selected = 30;
            this.levelItems[30].disabled = false;
        } else {
            this.levelItems[30].disabled = true;
        }

        // gradeItems follow gradeBits 0 to 5, but the test that follows decides item 5 on its own:
        // it is enabled only when the low 28 grade bits are all clear.
        for (int i = 0; i < 6; i++) {
            if ((this.game.gradeBits & 1 << i) != 0) {
                this.gradeItems[i].disabled = false;
            } else {
                this.gradeItems[i].disabled = true;
            }
        }
        if ((this.game.gradeBits & 0xFFFFFFF) == 0) {
            this.gradeMenu.selected = 5;
            this.gradeItems[5].disabled = false;
        } else {
            this.gradeItems[5].disabled = true;
        }

        // Difficulty items follow bits 0 to 3 and stage items bits 4 to 14 of difficultyBits,
        // matching their params 1 to 8 and 16 to 16384.
        for (int i = 0; i < 4; i++) {
            int bit = 1 << i;
            if ((this.game.difficultyBits & bit) == bit) {
                this.difficultyItems[i].disabled = false;
            } else {
                this.difficultyItems[i].disabled = true;
            }
        }
        if ((this.game.difficultyBits & 0xF) == 0) {
            this.difficultyMenu.selected = 3;
            this.difficultyItems[3].disabled = false;
        } else {
            this.difficultyItems[3].disabled = true;
        }

        for (int i = 0; i < 11; i++) {
            int bit = 1 << i + 4;
            if ((this.game.difficultyBits & bit) == bit) {
                this.stageItems[i].disabled = false;
            } else {
                this.stageItems[i].disabled = true;
            }
        }
        if ((this.game.difficultyBits & 0xFFFFFFF0) == 0) {
            this.stageMenu.selected = 10;
            this.stageItems[10].disabled = false;
        } else {
            this.stageItems[10].disabled = true;
        }
    }



    /**
     * Resets the menu screen for a fresh visit: input, timers, text state and layout are set, the
     * main menu is opened, and the drifting sprite and satellites restart. It reads settingsItems,
     * so menus must already be built.
     */
    void enterMenuScreen() {
        this.game.flushState();
        this.game.softkeysShown = false;
        this.game.setSoftKey(605);
        this.game.flushState();
        this.game.blinkTick = 0;
        this.game.inputMode = 0;
        this.pendingFlags = 0;
        this.logoY = -this.game.spriteHeight(38);
        this.dimmed = false;
        this.textState = 0;
        this.itemHeight = this.game.font.height();
        this.itemGap = 2;
        // rowHeight is one text row in pixels, the font height plus a 2 pixel gap. It is also
        // the unit for text scrolling.
        this.rowHeight = this.itemHeight + this.itemGap;
        // The 19 pixels left at the bottom are the softkey strip.
        this.listHeight = this.game.screenHeight - 0 - 19;
        this.animTimer = 0;
        this.displayMode = 3;
        this.isFading = false;
        this.keyRepeatArmed = false;
        this.topIndex = 0;
        this.frameCount = 0;
        this.lineSpacing = 2;
        this.listWidth = this.game.spriteWidth(48);
        this.listLeft = this.game.screenWidth - this.listWidth >> 1;
        this.columnPadding = this.game.spriteWidth(56) << 1;
        // listBottomGap is twice the room between the box top and the softkey strip less 4 pixels,
        // and rowsFit is what remains after the box's top and bottom sprites, divided by one text
        // row. For example, screenHeight 320 with sprite 32 of height 200 gives listTop 245 and
        // gap 104; with 10-pixel top and bottom sprites and a 12-pixel font, (104 - 20) / 14 = 6
        // rows fit.
        this.listTop = this.game.screenHeight - this.game.spriteHeight(32) + 125;
        this.listBottomGap = this.game.screenHeight - this.listTop - 19 - 4 << 1;
        this.rowsFit = (this.listBottomGap - this.game.spriteHeight(48) - this.game.spriteHeight(60)) / (this.game.font.height() + this.lineSpacing);
        // Uses the setting positions recorded by update while the settings menu was shown.
        this.settingsItems[this.soundItemIndex].textId = (this.game.soundOn ? 34 : 35);
        this.settingsItems[this.vibrateItemIndex].textId = (this.game.vibrateOn ? 36 : 37);
        this.settingsItems[this.helpItemIndex].textId = 39;
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.wrapped = false;
        this.game.setFlag(32, false);
        this.game.setFlag(64, false);
        this.game.setFlag(242, false);
        this.game.setFlag(214, false);
        this.game.setFlag(218, false);
        this.game.setFlag(38, false);
        this.game.setFlag(70, false);
        this.game.setFlag(74, false);
        this.game.setFlag(186, false);
        this.game.setFlag(222, false);
        this.game.setFlag(250, false);
        this.game.setFlag(246, false);

        // switchMenu also resets topIndex and runs scrollToSelection for the main menu.
        switchMenu(this.mainMenu);
        this.game.inputMode = 0;
        this.game.idleTicks = 0;
        this.timeAcc = 0;
        this.fadeLevel = 0;
        // The drifting sprite starts 10 pixels below the bottom centre moving up, and the
        // satellites start at four different angles.
        this.mapX = this.game.screenWidth >> 1 << 8;
        this.mapY = this.game.screenHeight + 10 << 8;
        this.velocityX = 0;
        this.velocityY = -100;
        this.lastTurnTime = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.spinA = 0;
        this.spinB = 1337;
        this.spinC = 666;
        this.spinD = 333;
        this.pendingMenuChange = false;
        this.pendingPackList = false;
        this.pendingPlay = false;
        // When the property is absent, a built-in endpoint is used.
        this.packListUrl = GameCanvas.midlet.getAppProperty("KatamariPackURL");
        if (this.packListUrl == null) { // Default site
            this.packListUrl = "http://levelpacks.example/query.php";
        }
        // Enabled states are computed before the first key so the menus open with locks applied.
        updateItemStates();
    }


    /**
     * Setting currentMenu to null makes paint skip the menu drawing; the title scene sprites are
     * hidden and the game is reset with exitNow set.
     */
    void leaveMenuScreen() {
        this.currentMenu = null;
        this.game.hideItem(242);
        this.game.hideItem(214);
        this.game.hideItem(218);
        this.game.hideItem(64);
        this.game.hideItem(32);
        this.game.hideItem(186);
        this.game.hideItem(222);
        this.game.hideItem(38);
        this.game.hideItem(70);
        this.game.hideItem(74);
        this.game.hideItem(250);
        this.game.hideItem(246);
        this.game.resetGame();
        this.game.exitNow = true;


        System.gc();
    }



    void onLeave() {}

    /**
     * Loads up to 128 text lines and computes their row layout. textLineCount is set from the
     * number of lines loaded.
     */
    void loadTextLines(int textId) {
        // A collection runs before two 128-entry arrays are allocated; loadText is told the same
        // 128 limit.
        System.gc();
        this.wrappedLines = new String[128];
        this.lineHeights = new int[128];
        this.textLineCount = this.game.loadText(this.wrappedLines, textId, 128);
        wrapTextLines();
    }


    /**
     * Returns to the menu list: the line arrays are dropped and the fade, dim and text state are
     * cleared, with the saved colours taken again from the current ones.
     */
    void clearTextLines() {
        this.wrappedLines = null;
        this.lineHeights = null;
        this.isFading = false;
        this.dimmed = false;
        this.textState = 0;
        this.savedBackground = this.textColor;
        this.savedForeground = this.foregroundColor;
    }


    /**
     * Opens the long-text reader at its first row with no fade offset, after the colours are saved
     * and the lines loaded and wrapped.
     */
    void beginText(int textId, boolean flag) {
        this.displayMode = 3;
        this.savedBackground = this.textColor;
        this.savedForeground = this.foregroundColor;
        loadTextLines(textId);
        this.dimmed = false;
        this.textState = 1;
        this.fadeTimer = 0;
        this.topRow = 0;
    }



    /**
     * Builds the per-line layout for long text. Each entry of lineHeights keeps the row count of
     * that line in its low 8 bits and style flags above them: 0x100 centres the line, and 0x400
     * together with 0x100 (1280) also paints a band behind it. For example, a line that wraps to 3
     * rows after a "\h" escape is stored as 0x503. totalRows starts at 1 and grows by each
     * line's row count, so it is the total scroll length in rows plus one.
     */
    void wrapTextLines() {
        int flagBits = 0;
        this.totalRows = 1;
        for (int i = 0; i < this.textLineCount; i++) {
            if ((flagBits & 0x500) == 1280) {
                flagBits &= 0xFFFFF5FF;
            }
            // A line starting with a backslash and at least one more character is an escape. "\a",
            // "\v", "\d" and "\n" replace the line with the app name prefix, vendor, internal
            // version or text 425 plus version; "\c", "\h" and "\l" set style bits.
            if (this.wrappedLines[i].length() >= 2 && this.wrappedLines[i].charAt(0) == '\\') {
                boolean needsTrim = true;
                switch (this.wrappedLines[i].charAt(1)) {
                case 97:
                    String appName = GameCanvas.midlet.getAppProperty("MIDlet-Name");
                    if (this.wrappedLines[i].length() > 2) {
                        this.wrappedLines[i] = new StringBuffer().append(appName).append(this.wrappedLines[i].substring(2)).toString();
                    } else {
                        this.wrappedLines[i] = appName;
                    }
                    needsTrim = false;
                    break;
                case 118:
                    this.wrappedLines[i] = new StringBuffer().append("").append(GameCanvas.midlet.getAppProperty("MIDlet-Vendor")).toString();
                    needsTrim = false;
                    break;
                case 100:
                    String buildInfo = Katamari.midlet.getAppProperty("Internal-Version");
                    if (buildInfo != null) {
                        this.wrappedLines[i] = new StringBuffer().append("").append(buildInfo).toString();
                    } else {
                        // Without an internal version both this line and the one before it become
                        // empty.
                        this.wrappedLines[i - 1] = "";
                        this.wrappedLines[i] = "";
                    }
                    needsTrim = false;
                    break;
                case 110:
                    this.wrappedLines[i] = new StringBuffer().append(this.game.textTable.strings[425]).append(" ").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).toString();
                    needsTrim = false;
                    break;
                case 99:
                    flagBits = 256;
                    break;
                case 104:
                    flagBits = 1280;
                    break;
                case 108:
                    flagBits = 512;
                    break;
                }
                // Style escapes, and any letter not listed, only drop their two escape characters
                // and keep the rest of the line.
                if (needsTrim) {
                    this.wrappedLines[i] = this.wrappedLines[i].substring(2);
                }
            }
            // flagBits carries over to the next line, so style bits stay in force for following
            // lines until another escape sets new ones; only the row count is replaced.
            int keptFlags = flagBits & 0xFFFFFF00;
            // drawString is used here for its row count at width screenWidth - 8; an empty line
            // still takes one row.
            int rows = this.game.font.drawString(this.wrappedLines[i], 0, this.wrappedLines[i].length(), this.game.screenWidth - 8, this.game.screenWidth / 2, 0, 0, 2);
            if (rows < 1) {
                rows = 1;
            }
            GameCanvas.assertAt(rows < 255, "c:\\dvlproj\\acme\\dvl\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 2914);
            this.totalRows += rows;
            flagBits = (keptFlags | rows);
            this.lineHeights[i] = flagBits;
        }
    }



    void drawTextLines(int scrollPos, int startLine, int lineCount) {
        int y = scrollPos >> 8;
        int accum = 0;
        if (startLine < 0) {
            startLine = 0;
        }
        // The row index is clamped to the range 0 .. totalRows-1 before the lines are walked.
        if (startLine >= this.totalRows) {
            startLine = this.totalRows - 1;
        }
        int lineNo;
        for (lineNo = 0; lineNo < this.textLineCount; lineNo++) {
            int lh = this.lineHeights[lineNo] & 0xFF;
            if (accum + lh > startLine) {
                int skipped = startLine - accum;
                y -= skipped * this.rowHeight;
                lineCount += skipped;
                break;
            }
            accum += lh;
        }
        int endLine = lineCount + startLine;
        this.game.font.setColor(this.savedForeground);
        while (startLine < endLine) {
            y += 4;
            // When startLine lies beyond every line, lineNo already equals textLineCount and
            // nothing is drawn.
            if (lineNo >= this.textLineCount) {
                break;
            }
            int lineHeight = this.lineHeights[lineNo] & 0xFF;
            if ((this.lineHeights[lineNo] & 0x400) == 1024) {
                // Lines with bit 0x400 get a band 6 pixels taller than their rows behind them.
                this.game.fillRect(0, y - 6, this.game.screenWidth - 3 - 5, this.rowHeight * lineHeight + 6, 424888);
            }
            if (this.wrappedLines[lineNo] != null && this.wrappedLines[lineNo].length() > 0) {
                // Bit 0x100 centres the line on the text column; other lines start at x =
                // displayMode.
                if ((this.lineHeights[lineNo] & 0x100) == 256) {
                    this.game.font.drawString(this.wrappedLines[lineNo], 0, this.wrappedLines[lineNo].length(), this.game.screenWidth - 6 - this.displayMode, this.game.screenWidth - 6 >> 1, y - 2, 1, 2, -1, -1);
                } else {
                    this.game.font.drawString(this.wrappedLines[lineNo], 0, this.wrappedLines[lineNo].length(), this.game.screenWidth - 6 - this.displayMode, this.displayMode, y - 2, 0, 2, -1, -1);
                }
            }
            // The step per row is rowHeight plus 2 pixels, plus the 4 added at the top of the
            // loop for each line.
            y += (this.rowHeight + 2) * lineHeight;
            startLine += lineHeight;
            lineNo++;
        }
    }


    /**
     * Stops any key repeat without looking at its argument.
     */
    void clearFlags(int unused) {
        this.pendingFlags = 0;
        this.game.inputMode = 0;
        this.game.idleTicks = 0;
    }


    /**
     * Moves the selection to the previous item that has nonzero flags and is enabled, wrapping at
     * the top, and starts the downward swing. The loop only ends when such an item exists, which
     * updateItemStates keeps true for the lists it manages.
     */
    void cycleBackward() {
        if (this.currentMenu.count < 1) {
            return;
        }
        boolean found = false;
        this.previousIndex = this.currentMenu.selected;
        do {
            this.currentMenu.selected--;
            if (this.currentMenu.selected < 0) {
                this.currentMenu.selected = this.currentMenu.count - 1;
            }
            MenuItem item = this.currentMenu.items[this.currentMenu.selected];
            if (item.flags != 0 && !item.disabled) {
                found = true;
                this.scrollingDown = true;
                this.scrollingUp = false;
                this.scrollStartTime = this.scrollTicks;
            }
        } while (!found);
        scrollToSelection();
    }


    /**
     * Forward twin of cycleBackward: it wraps from the last item to 0 and starts the upward swing.
     */
    void cycleForward() {
        if (this.currentMenu.count < 1) {
            return;
        }
        boolean found = false;
        this.previousIndex = this.currentMenu.selected;
        do {
            this.currentMenu.selected++;
            if (this.currentMenu.selected >= this.currentMenu.count) {
                this.currentMenu.selected = 0;
            }
            MenuItem item = this.currentMenu.items[this.currentMenu.selected];
            if (item.flags != 0 && !item.disabled) {
                found = true;
                this.scrollingDown = false;
                this.scrollingUp = true;
                this.scrollStartTime = this.scrollTicks;
            }
        } while (!found);
        scrollToSelection();
    }


    void handleKeys(int keys) {
        // Keys are ignored for the first 400 blinkTick units after enterMenuScreen zeroes it; an
        // early key also zeroes blinkTick again, so pressing during the guard extends it.
        if (this.game.blinkTick < 400) {
            this.game.inputMode = 0;
            this.pendingFlags = 0;
            this.game.blinkTick = 0;
            return; // enough time has not elapsed yet
        }
        this.pendingFlags = keys;
        this.scrollStartTick = this.scrollTicks;
        this.keyRepeatArmed = true;
        // The softkeys go back to set 605 unless the selected item has flag 0x2000000.
        if (this.game.softkeysShown && (this.currentMenu.items[this.currentMenu.selected].flags & 0x2000000) == 0) {
            this.game.setSoftKey(605);
            this.game.softkeysShown = false;
        }
        if (this.textState == 3) {
            // A pack question also accepts the second pair of confirm bits; the generic check
            // below then looks at the 0x80 bit on its own.
            if ((this.currentMenu.items[this.currentMenu.selected].flags & 0x100000) != 0 && ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152)) {
                this.textState = 0;
                confirmSelection();
            }
            // Confirm closes the box and runs confirmSelection, while the three back bits close it
            // through cancelSelection; either way textState is 0 before the handler runs, so the
            // handler can open a new box.
            if ((keys & 0x80) == 128) {
                this.textState = 0;
                confirmSelection();
            } else if ((keys & 0x40) == 64 || (keys & 0x200) == 512 || (keys & 0x400) == 1024) {
                this.textState = 0;
                cancelSelection();
            }
            if (((keys & 0x1) == 1 || (keys & 0x40000) == 262144) && this.scrollOffset > 0) {
                this.scrollOffset--;
            }
            if (((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) && this.scrollOffset + this.rowsFit < this.statusRows) {
                this.scrollOffset++;
            }
        } else if (this.textState == 4) {
            if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152 || (keys & 0x200) == 512 || (keys & 0x400) == 1024) {
                // Moves the offset forward by up to rowsFit rows, keeping it below
                // statusRows-rowsFit-1, and then closes the text.
                for (int step = 0; step < this.rowsFit; step++) {
                    if (this.scrollOffset < this.statusRows - this.rowsFit - 1) {
                        this.scrollOffset++;
                    }
                }
                this.textState = this.prevTextState;
                this.textState = 0;
                if (this.dimmed) {
                    this.dimmed = false;
                }
            }
            if (((keys & 0x1) == 1 || (keys & 0x40000) == 262144) && this.scrollOffset > 0) {
                this.scrollOffset--;
            }
            if (((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) && this.scrollOffset + this.rowsFit < this.statusRows) {
                this.scrollOffset++;
            }
        } else if (this.textState == 1) {
            // Up or down arm repeat with idleTicks already at 101, so the next update (threshold
            // 100) scrolls at once; any other key stops repeat. Keys are ignored while the text
            // fades.
            if (!this.isFading) {
                if ((keys & 0x1) == 1 || (keys & 0x40000) == 262144) {
                    this.game.inputMode = 1;
                    this.game.idleTicks = 101;
                } else if ((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) {
                    this.game.inputMode = 2;
                    this.game.idleTicks = 101;
                } else {
                    this.game.inputMode = 0;
                    this.game.idleTicks = 0;
                }
            }
            // Back drops the text and sets screenState 4096 on the canvas.
            if ((keys & 0x40) == 64 || (keys & 0x200) == 512 || (keys & 0x400) == 1024) {
                clearTextLines();
                this.game.screenState = 4096;
            }
        } else {
            updateItemStates();
            // Left and right change the selected setting and start a 400-unit repeat; every
            // direction and action bit in one call is handled, in the order shown.
            if ((keys & 0x4) == 4 || (keys & 0x100000) == 1048576) {
                runCycleBack();
                this.game.inputMode = 4;
                this.game.idleTicks = 0;
            } else if ((keys & 0x8) == 8 || (keys & 0x400000) == 4194304) {
                runCycleForward();
                this.game.inputMode = 8;
                this.game.idleTicks = 0;
            }
            if ((keys & 0x1) == 1 || (keys & 0x40000) == 262144) {
                cycleBackward();
                this.game.inputMode = 1;
                this.game.idleTicks = 0;
            }
            if ((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) {
                cycleForward();
                this.game.inputMode = 2;
                this.game.idleTicks = 0;
            }
            if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                runItemAction();
            }
            if ((keys & 0x40) == 64 || (keys & 0x200) == 512 || (keys & 0x400) == 1024) {
                goBack();
            }
        }
        this.keyRepeatArmed = false;
    }


    /**
     * Draws one list label. If it is wider than maxWidth (10 pixels less when the item shows cycle
     * arrows), a trailing space is added and characters are dropped from the end until it fits.
     * The selected row starts at lastDrawnIndex, which restarts at 0 whenever another row becomes
     * selected.
     */
    public void drawScrollingLabel(String text, int x, int y, int maxWidth, int lineIdx, int selIdx, int flags) {
        if ((flags & 4194304) != 0) {
            maxWidth -= 10;
        }
        if (this.game.font.measure(text, 0, text.length()) > maxWidth) {
            int startIdx = 0;
            String padded = new StringBuffer().append(text).append(" ").toString();
            int len = padded.length();
            if (lineIdx == selIdx) {
                if (this.activeItemIndex != selIdx) {
                    this.activeItemIndex = selIdx;
                    this.lastDrawnIndex = 0;
                    this.textScroll = 0;
                }
                if (this.lastDrawnIndex < 0) {
                    this.lastDrawnIndex = 0;
                    this.textReset = true;
                }
                startIdx = this.lastDrawnIndex;
                len -= startIdx;
            }
            while (this.game.font.measure(padded, startIdx, len) > maxWidth) {
                len--;
            }
            this.game.font.drawString(padded, startIdx, len, x, y - 1, 1);
            // The tail of the selected label has been reached once the drawn slice ends at the
            // padded length after a nonzero start.
            if (this.lastDrawnIndex > 0 && len + this.lastDrawnIndex == padded.length() && lineIdx == selIdx) {
                this.textReset = false;
            }
        } else {
            // A label that fits stops any scrolling on the selected row.
            if (lineIdx == selIdx) {
                this.activeItemIndex = -1;
            }
            this.game.font.drawString(text, 0, text.length(), x, y - 1, 1);
        }
    }


    /**
     * Draws one frame: a black screen for screenState 4098, the long-text reader in textState 1,
     * or else the menu background, softkeys, item list or progress box, then any open question or
     * notice box on top.
     */
    void paint() {

        this.game.clipArea(0, 0, this.game.screenWidth, this.game.screenHeight);

        TextTable textTable = this.game.textTable;
        if (this.game.screenState == 4098 && this.textState != 1) {
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight, 0);
            try {
                this.game.flushState();
                GameCanvas.assertAt(0, "c:\\dvlproj\\acme\\dvl\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 3437);
                this.fadeTimer += this.game.screenHeight << 8;
            } catch (Exception e) {}
        } else if (this.textState == 1) {
            int scrollY = this.fadeTimer >> 8;
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight, 5021392);
            this.game.clipArea(0, 0, this.game.screenWidth, this.listHeight);
            // Shows listHeight / rowHeight rows from topRow, shifted by the fade offset; the clip
            // stops text at the softkey strip.
            drawTextLines(0 + this.fadeTimer, this.topRow, this.listHeight / this.rowHeight);
            // The scroll bar appears only when the text is taller than the area and no fade is
            // running.
            if (this.totalRows * this.rowHeight > this.listHeight && !this.isFading) {
                int barH = this.listHeight - 0;
                this.game.clipArea(0, 0, this.game.screenWidth, this.game.screenHeight);
                this.game.fillRect(this.game.screenWidth - 5, 0 + this.animTimer, 4, barH, 3035237);
                // The thumb position and size scale the view over totalRows+1 rows. For example,
                // with barH 200, rowHeight 20, totalRows 30 and topRow 10, thumbY is 66
                // and thumbH is 200*10/31 = 64. The thumb is clipped so it stays within the bar.
                int thumbY = barH * this.topRow / this.totalRows + 0;
                int thumbH = barH * (barH / this.rowHeight) / (this.totalRows + 1);
                if (thumbY + thumbH - 0 > barH) {
                    thumbH = barH - thumbY + 0;
                }
                this.game.fillRect(this.game.screenWidth - 4, thumbY + this.animTimer, 2, thumbH, 16777215);
            }
            this.game.clipArea(0, 0, this.game.screenWidth, this.game.screenHeight);
            // The reader has a blank left softkey and text 13 on the right.
            this.game.resetPanel();
            this.game.drawBlankSoftkey(0);
            this.game.drawSoftkey(13, 1);
        } else {
            if (this.currentMenu == null) {
                return;
            }
            paintMenu(this.game.screenHeight);
            this.game.clipArea(0, 0, this.game.screenWidth, this.game.screenHeight);
            int flags = this.currentMenu.items[this.currentMenu.selected].flags;
            // Softkeys depend on the state: the question box uses 169 and 51 in the pack menu and
            // 1 and 2 elsewhere. The list shows 11 on the left only for items with flags and
            // without 0x1000000, and the notice box shows only 12.
            if (this.textState == 3) {
                if (this.currentMenu == this.packMenu) {
                    this.game.drawSoftkey(169, 0);
                    this.game.drawSoftkey(51, 1);
                } else {
                    this.game.drawSoftkey(1, 0);
                    this.game.drawSoftkey(2, 1);
                }
            } else if (this.textState != 4 && this.textState != 5) {
                if (flags != 0 && (flags & 0x1000000) == 0) {
                    this.game.drawSoftkey(11, 0);
                } else {
                    this.game.drawBlankSoftkey(0);
                }
                if (this.currentMenu == this.mainMenu) {
                    this.game.drawSoftkey(10, 1);
                } else if (this.currentMenu == this.confirmMenu) {
                    this.game.drawSoftkey(51, 1);
                } else {
                    this.game.drawSoftkey(13, 1);
                }
            } else {
                this.game.drawBlankSoftkey(1);
                this.game.drawSoftkey(12, 0);
            }
            // A centred message replaces both the list and any box for this frame.
            if (this.textState == 2) {
                this.game.font.setColor(this.savedBackground);
                this.game.font.drawString(this.centerMessage, 0, this.centerMessage.length(), this.game.screenWidth / 2, this.game.screenHeight / 2 - this.rowHeight, 1);
                return;
            }
            int centerX = this.game.screenWidth >> 1;
            // rowY is the first list row, 86 pixels below the top of the title sprite 32.
            int rowY = this.game.screenHeight - this.game.spriteHeight(32) + 86;
            // The menu shows at most 4 enabled items, 22 pixels apart, starting at topIndex and
            // skipping disabled ones. This must match what scrollToSelection assumes.
            this.visibleItems = 4;
            if (this.currentMenu.mode == 0 && this.textState != 3 && this.textState != 4 && this.textState != 5) {
                // An up hint blinks every 512 ticks when rows are hidden above the window.
                if (this.textState != 3 && this.textState != 4 && this.textState != 5 && this.topIndex != 0 && (this.game.blinkTick >> 9 & 0x1) != 0x0) {
                    this.game.drawSprite(186, this.game.screenWidth / 2 - 4, rowY - 11);
                }
                int itemCount = this.currentMenu.count;
                int shown = 0;
                int idx = this.topIndex;
                for (; idx < itemCount && shown < this.visibleItems; idx++, shown++) {
                    // Disabled items are skipped without counting toward the four shown rows.
                    while (idx < itemCount && this.currentMenu.items[idx].disabled) {
                        idx++;
                    }
                    if (idx >= itemCount) {
                        break;
                    }
                    int textId = this.currentMenu.items[idx].textId;
                    if (idx != this.currentMenu.selected) {
                        this.game.font.setColor(this.savedBackground);
                    } else {
                        this.game.font.setColor(this.savedForeground);
                        this.game.drawCursor(rowY, false, false);
                    }
                    // Cycling settings get left and right arrows that blink every 512 ticks on the
                    // selected row.
                    if ((this.currentMenu.items[idx].flags & 4194304) != 0 && idx == this.currentMenu.selected) { // Cycling setting trigger
                        if ((this.game.blinkTick >> 9 & 0x1) == 0x1) {
                            this.game.drawScrollLeft(13, rowY + 6);
                            this.game.drawScrollRight(this.game.screenWidth - 13 - 5, rowY + 6);
                        }
                    }
                    if ((this.currentMenu.items[idx].flags & 1048576) != 0) { // Download Pack
                        this.game.font.drawString(this.packs[this.currentMenu.items[idx].param].name, 0, this.packs[this.currentMenu.items[idx].param].name.length(), centerX, rowY - 1, 1);
                    } else if ((this.currentMenu.items[idx].flags & 0x80000) != 0) { // Play Downloaded Pack
                        // The play entry shows text 411 until a pack is saved, then "Play" with
                        // that pack's name.
                        if (this.playingIndex < 0) {
                            // No downloaded packs
                            int pos = this.game.screenWidth - 26;
                            drawScrollingLabel(textTable.strings[411], centerX, rowY, pos, idx, this.currentMenu.selected, this.currentMenu.items[idx].flags);
                        } else {
                            String s = new StringBuffer().append("Play ").append(this.packs[this.playingIndex].name).toString();
                            this.game.font.drawString(s, 0, s.length(), centerX, rowY - 1, 1);
                        }
                    } else if (textId >= 250) {
                        this.game.font.drawString(LanguageTable.languageNames[LanguageTable.currentLanguage], 0, LanguageTable.languageNames[LanguageTable.currentLanguage].length(), centerX, rowY - 1, 1);
                    } else {
                        int pos = this.game.screenWidth - 26;
                        // Level select rows are narrower and shifted left to leave the last eighth
                        // of the screen for the lock icon.
                        if (this.currentMenu == this.levelSelectMenu) {
                            int pos2 = this.game.screenWidth - (this.game.screenWidth >> 3);
                            pos2 -= 13;
                            centerX = (this.game.screenWidth >> 1) - (pos - pos2 >> 1);
                            pos = pos2;
                        }
                        drawScrollingLabel(textTable.strings[textId], centerX, rowY, pos, idx, this.currentMenu.selected, this.currentMenu.items[idx].flags);
                    }
                    if (this.currentMenu == this.levelSelectMenu && (this.currentMenu.items[idx].flags & 2) == 0) {
                        int pos = this.game.screenWidth - (this.game.screenWidth >> 3);
                        // Entries 0 and 1 show as unlocked while levelUnlockCount exceeds their
                        // index; later entries follow stageBits bit idx - 2.
                        if (idx != 0 && idx != 1) {
                            if ((this.game.stageBits & 1 << idx - 2) != 0) {
                                this.game.drawSprite(246, pos, rowY - 2);
                            } else {
                                this.game.drawSprite(250, pos, rowY - 2);
                            }
                        } else if (this.game.levelUnlockCount > idx) {
                            this.game.drawSprite(246, pos, rowY - 2);
                        } else {
                            this.game.drawSprite(250, pos, rowY - 2);
                        }
                    }
                    // Rows are 22 pixels apart, so the four rows use 88 pixels.
                    rowY += 22;
                }
                if (this.textState != 3 && this.textState != 4 && this.textState != 5) {
                    // A down hint blinks when enabled items remain below the window; in level
                    // select the next item must also be enabled.
                    if (idx != this.currentMenu.count && itemCount > 0 && (this.currentMenu != this.levelSelectMenu || !this.currentMenu.items[idx].disabled)) {
                        if ((this.game.blinkTick >> 9 & 0x1) == 0x1) {
                            this.game.drawSprite(222, this.game.screenWidth / 2 - 4, rowY - 6);
                        }
                    }
                }
            } else if (this.currentMenu.mode == 4) { // downloading menu
                // The progress box is built from sprites 48 (top), 56 (left), 52 (right) and 60
                // (bottom), centred on listTop.
                int topH = this.game.spriteHeight(48);
                int boxW = this.game.spriteWidth(48);
                int midH = this.game.spriteHeight(56);
                int sideW = this.game.spriteWidth(56);
                int bottomH = this.game.spriteHeight(60);
                int hTotal = topH + midH + bottomH;
                int topY = this.listTop - (hTotal >> 1);
                int leftX = this.game.screenWidth - boxW >> 1;
                this.game.drawSprite(48, leftX, topY);
                this.game.drawSprite(56, leftX, topY + topH);
                this.game.drawSprite(52, leftX + boxW - sideW, topY + topH);
                this.game.drawSprite(60, leftX, topY + topH + midH);
                this.game.fillRect(leftX + sideW, topY + topH, boxW - sideW - 3, midH, 5021386);
                int textY = topY + (topH + topH + midH >> 1);
                if (this.downloadMode == 1) {
                    this.game.font.drawString(textTable.strings[208], 0, textTable.strings[208].length(), this.game.screenWidth - 4, this.game.screenWidth >> 1, textY, 1, 0, -1, -1);
                    int textW = this.game.font.measure(textTable.strings[208], 0, textTable.strings[208].length());
                    // The dot steps 2 pixels every 500 ticks across 4 positions, then starts
                    // again.
                    int dotX = (this.game.screenWidth + textW >> 1) + (this.game.blinkTick / 500 % 4 << 1);
                    this.game.font.drawString(".", 0, ".".length(), dotX + 3, textY, 4);
                } else if (this.downloadMode == 0) {
                    this.game.font.drawString("", 0, "".length(), this.game.screenWidth >> 1, textY, 5);
                    int textW = this.game.font.measure("", 0, "".length());
                    int dotX = (this.game.screenWidth + textW >> 1) + (this.game.blinkTick / 500 % 4 << 1);
                    this.game.font.drawString(".", 0, ".".length(), dotX + 4, textY, 4);
                    int barMargin = 2;
                    int barPad = barMargin * 2;
                    int barX = this.game.screenWidth >> 2;
                    int barY = textY + 2 * (this.game.font.height() + this.lineSpacing);
                    int barH = 16;
                    int barW = this.game.screenWidth - (barX << 1);
                    this.game.fillRect(barX - barMargin, barY - barMargin, barW + barPad, barH + barPad, 16777215);
                    this.game.fillRect(barX, barY, barW, barH, 185);
                    // The fill width is progress * barW / (length + 1); the +1 keeps a zero length
                    // from dividing by zero. For example, with screenWidth 240 the bar starts at
                    // 60 and is 120 wide, and progress 500 of length 999 fills 60 pixels.
                    this.game.fillRect(barX, barY, this.downloadRequest.progress * barW / (this.downloadRequest.length + 1), barH, 8442599);
                }
            }
        }
        // Draws the question or notice box. Visible rows are statusRows capped at rowsFit, and the
        // number of middle sprite segments is their pixel height divided by the segment height, at
        // least 1. For example, 5 rows of a 12-pixel font with spacing 2 need 70 pixels, which is
        // 4 segments of 16. The box is centred on listTop.
        if (this.textState == 3 || this.textState == 4 || this.textState == 5) { // scrollable text
            int y = this.statusRows;
            if (y > this.rowsFit) {
                y = this.rowsFit;
            }
            int rowH = this.game.spriteHeight(56);
            int lines = y * (this.game.font.height() + this.lineSpacing) / rowH;
            if (lines < 1) {
                lines = 1;
            }
            int topH = this.game.spriteHeight(48);
            int bottomH = this.game.spriteHeight(60);
            int sideW = this.game.spriteWidth(56);
            int topY = this.listTop - (topH + bottomH + lines * rowH >> 1);
            this.game.drawSprite(48, this.listLeft, topY);
            for (int row = 0; row < lines; row++) {
                int rowTop = topY + topH + row * rowH;
                this.game.drawSprite(56, this.listLeft, rowTop);
                this.game.drawSprite(52, this.listLeft + this.listWidth - sideW, rowTop);
            }
            this.game.drawSprite(60, this.listLeft, topY + topH + lines * rowH);
            int boxX = this.listLeft + sideW;
            int boxY = topY + topH;
            int boxW = this.listWidth - sideW - sideW;
            int boxH = lines * rowH;
            this.game.fillRect(boxX, boxY, boxW, boxH, 5021386);
            int markTop = boxY - 2;
            int markBottom = boxY + boxH + 2;
            int markX = this.listLeft + (this.listWidth >> 1);
            // The down and up marks blink when rows remain below or above the shown range.
            if (this.scrollOffset + this.rowsFit < this.statusRows && (this.game.blinkTick >> 9 & 0x1) == 0x1) {
                this.game.drawScrollDown(markX, markBottom);
            }
            if (this.scrollOffset > 0 && (this.game.blinkTick >> 9 & 0x1) == 0x1) {
                this.game.drawScrollUp(markX, markTop);
            }
            this.game.font.setColor(this.foregroundColor);
            // Only rows scrollOffset to scrollOffset + y - 1 are drawn, centred in the box.
            this.game.font.drawString(this.textToDraw, 0, this.textToDraw.length(), this.listWidth - this.columnPadding - this.columnPadding, this.listLeft + (this.listWidth >> 1), boxY, 1, this.lineSpacing, this.scrollOffset, this.scrollOffset + y - 1);
        }
    }



    /**
     * Builds every menu, entered later from the main menu; judging by the reads of textId, flags,
     * param and submenu, each MenuItem gets those four values in that order, and the last Menu
     * argument is the mode paintMenu switches on. It starts from scratch each time and ends with
     * the main menu current.
     */
    void buildMenus() {

        this.optionItems = new MenuItem[32];
        // The first two entries carry params 31 and 32 for the two special runs; the rest carry
        // level numbers 0 to 29, all with action flag 8.
        this.optionItems[0] = new MenuItem(68, 8, 0x1f, null);
        this.optionItems[1] = new MenuItem(69, 8, 0x20, null);
        this.optionItems[2] = new MenuItem(70, 8, 0x0, null);
        this.optionItems[3] = new MenuItem(71, 8, 0x1, null);
        this.optionItems[4] = new MenuItem(72, 8, 0x2, null);
        this.optionItems[5] = new MenuItem(73, 8, 0x3, null);
        this.optionItems[6] = new MenuItem(74, 8, 0x4, null);
        this.optionItems[7] = new MenuItem(75, 8, 0x5, null);
        this.optionItems[8] = new MenuItem(76, 8, 0x6, null);
        this.optionItems[9] = new MenuItem(77, 8, 0x7, null);
        this.optionItems[10] = new MenuItem(78, 8, 0x8, null);
        this.optionItems[11] = new MenuItem(79, 8, 0x9, null);
        this.optionItems[12] = new MenuItem(80, 8, 0xa, null);
        this.optionItems[13] = new MenuItem(81, 8, 0xb, null);
        this.optionItems[14] = new MenuItem(82, 8, 0xc, null);
        this.optionItems[15] = new MenuItem(83, 8, 0xd, null);
        this.optionItems[16] = new MenuItem(84, 8, 0xe, null);
        this.optionItems[17] = new MenuItem(85, 8, 0xf, null);
        this.optionItems[18] = new MenuItem(86, 8, 0x10, null);
        this.optionItems[19] = new MenuItem(87, 8, 0x11, null);
        this.optionItems[20] = new MenuItem(88, 8, 0x12, null);
        this.optionItems[21] = new MenuItem(89, 8, 0x13, null);
        this.optionItems[22] = new MenuItem(90, 8, 0x14, null);
        this.optionItems[23] = new MenuItem(91, 8, 0x15, null);
        this.optionItems[24] = new MenuItem(92, 8, 0x16, null);
        this.optionItems[25] = new MenuItem(93, 8, 0x17, null);
        this.optionItems[26] = new MenuItem(94, 8, 0x18, null);
        this.optionItems[27] = new MenuItem(95, 8, 0x19, null);
        this.optionItems[28] = new MenuItem(96, 8, 0x1a, null);
        this.optionItems[29] = new MenuItem(97, 8, 0x1b, null);
        this.optionItems[30] = new MenuItem(98, 8, 0x1c, null);
        this.optionItems[31] = new MenuItem(99, 8, 0x1d, null);
        this.levelSelectMenu = new Menu(3, this.optionItems, 32, 0);

        this.settingsItems = new MenuItem[8];

        int vibrateText = this.game.vibrateOn ? 36 : 37;
        int helpText = 39;
        int soundText = this.game.soundOn ? 34 : 35;
        int controlsText = this.game.controlsOn ? 41 : 42;
        int mirrorText = this.game.mirrorOn ? 177 : 176;
        int sizeText = (this.game.sizeSetting == 1) ? 43 : 44;

        // 4325376 is 4194304 (cycle arrows) plus 131072 (setting action). Item 6 has only the
        // action bit and param 93, so it opens a question rather than cycling; item 2 starts
        // disabled.
        this.settingsItems[0] = new MenuItem(soundText, 4325376, 90, null);
        this.settingsItems[1] = new MenuItem(vibrateText, 4325376, 91, null);
        this.settingsItems[2] = new MenuItem(helpText, 4325376, 92, null);
        this.settingsItems[2].disabled = true;
        this.settingsItems[3] = new MenuItem(controlsText, 4325376, 94, null);
        this.settingsItems[4] = new MenuItem(mirrorText, 4325376, 95, null);
        this.settingsItems[5] = new MenuItem(sizeText, 4325376, 96, null);
        this.settingsItems[6] = new MenuItem(101, 131072, 93, null);
        // The language row starts with the raw language index as its text id; update later
        // relabels it 250 plus that index.
        this.settingsItems[7] = new MenuItem(LanguageTable.currentLanguage, 4325376, 97, null);

        this.settingsMenu = new Menu(6, this.settingsItems, 8, 0);

        this.levelItems = new MenuItem[31];

        // Thirty level items share text 45 and carry their level number; the last, with param 666,
        // is the fallback back item.
        for (int i = 0; i < 30; i++) {
            this.levelItems[i] = new MenuItem(45, 16777216, i, null);
        }
        this.levelItems[30] = new MenuItem(13, 16777216, 666, null);

        this.levelMenu = new Menu(45, this.levelItems, 31, 1);
        this.difficultyItems = new MenuItem[4];
        // Difficulty and stage params are single bits of difficultyBits, 1 to 8 and 16 to 16384,
        // which updateItemStates and the mode 2 and 3 pictures test.
        this.difficultyItems[0] = new MenuItem(46, 16777216, 1, null);
        this.difficultyItems[1] = new MenuItem(46, 16777216, 2, null);
        this.difficultyItems[2] = new MenuItem(46, 16777216, 4, null);
        this.difficultyItems[3] = new MenuItem(13, 16777216, 8, null);
        this.difficultyMenu = new Menu(46, this.difficultyItems, 4, 2);
        this.stageItems = new MenuItem[11];
        this.stageItems[0] = new MenuItem(47, 16777216, 16, null);
        this.stageItems[1] = new MenuItem(47, 16777216, 32, null);
        this.stageItems[2] = new MenuItem(47, 16777216, 64, null);
        this.stageItems[3] = new MenuItem(47, 16777216, 128, null);
        this.stageItems[4] = new MenuItem(47, 16777216, 256, null);
        this.stageItems[5] = new MenuItem(47, 16777216, 512, null);
        this.stageItems[6] = new MenuItem(47, 16777216, 1024, null);
        this.stageItems[7] = new MenuItem(47, 16777216, 2048, null);
        this.stageItems[8] = new MenuItem(47, 16777216, 4096, null);
        this.stageItems[9] = new MenuItem(47, 16777216, 8192, null);
        this.stageItems[10] = new MenuItem(13, 16777216, 16384, null);
        this.stageMenu = new Menu(47, this.stageItems, 11, 3);
        this.gradeItems = new MenuItem[6];
        this.gradeItems[0] = new MenuItem(178, 8388608, 1, null);
        this.gradeItems[1] = new MenuItem(179, 8388608, 2, null);
        this.gradeItems[2] = new MenuItem(180, 8388608, 3, null);
        this.gradeItems[3] = new MenuItem(181, 8388608, 4, null);
        this.gradeItems[4] = new MenuItem(182, 8388608, 5, null);
        this.gradeItems[5] = new MenuItem(183, 16777216, 0, null);
        this.gradeMenu = new Menu(48, this.gradeItems, 6, 0);
        this.rootItems = new MenuItem[4];
        this.rootItems[0] = new MenuItem(45, 4, 0, this.levelMenu);
        this.rootItems[1] = new MenuItem(46, 4, 0, this.difficultyMenu);
        this.rootItems[2] = new MenuItem(47, 4, 0, this.stageMenu);
        this.rootItems[3] = new MenuItem(48, 4, 0, this.gradeMenu);
        // The grade entry starts disabled, so the grade menu cannot be opened from here as built.
        this.rootItems[3].disabled = true;
        this.rootMenu = new Menu(5, this.rootItems, 4, 0);
        this.helpItems = new MenuItem[6];
        // Help params are looked up by runItemAction's switch to choose the text block for each
        // entry.
        this.helpItems[0] = new MenuItem(28, 262144, 3, null);
        this.helpItems[1] = new MenuItem(29, 262144, 5, null);
        this.helpItems[2] = new MenuItem(30, 262144, 1, null);
        this.helpItems[3] = new MenuItem(31, 262144, 4, null);
        this.helpItems[4] = new MenuItem(32, 262144, 2, null);
        this.helpItems[5] = new MenuItem(33, 262144, 0, null);
        this.helpMenu = new Menu(7, this.helpItems, 6, 0);
        this.confirmItems = new MenuItem[1];
        this.confirmItems[0] = new MenuItem(13, 16777216, 0, null);
        this.confirmMenu = new Menu(55, this.confirmItems, 1, 4);
        this.downloadItems = new MenuItem[2];
        // The play entry has text id -1 because paint draws its label from playingIndex; the
        // second entry combines the pack-list question (2097152) with opening the confirm menu
        // (4).
        this.downloadItems[0] = new MenuItem(-1, 524288, 0, null);
        this.downloadItems[1] = new MenuItem(55, 2097156, 0, this.confirmMenu);
        this.downloadMenu = new Menu(4, this.downloadItems, 2, 0);

        // With packCount still 0, this makes a pack menu holding only the back item and links the
        // parents of the pack and confirm menus.
        scanStoredPacks();

        int itemIndex = 0;
        this.mainMenuCount = 6;
        // Six entries plus the quit item make seven.
        this.mainMenuCount++;
        int hiddenIndex = 0; // index of the download item, hidden when downloads are off

        String levelDownload;
        boolean downloadFlag = false;
        // Downloads stay hidden unless the LevelDownload property is exactly "on".
        if ((levelDownload = GameCanvas.midlet.getAppProperty("LevelDownload")) != null
            && levelDownload.equals("on")) {
            downloadFlag = true;
        }

        this.mainMenuItems = new MenuItem[this.mainMenuCount];
        this.mainMenuItems[itemIndex] = new MenuItem(3, 4, 0, this.levelSelectMenu);
        itemIndex++;
        this.mainMenuItems[itemIndex] = new MenuItem(4, 4, 0, this.downloadMenu);
        if (downloadFlag == false) {
            hiddenIndex = itemIndex;
        }
        itemIndex++;
        this.mainMenuItems[itemIndex] = new MenuItem(5, 4, 0, this.rootMenu);
        itemIndex++;
        this.mainMenuItems[itemIndex] = new MenuItem(6, 4, 0, this.settingsMenu);
        itemIndex++;
        this.mainMenuItems[itemIndex] = new MenuItem(7, 4, 0, this.helpMenu);
        itemIndex++;
        // The platform link entry is disabled unless the canvas's wrapped flag is set.
        this.mainMenuItems[itemIndex] = new MenuItem(8, 33554432, 0, null);
        itemIndex++;
        if (downloadFlag == false) {
            this.mainMenuItems[hiddenIndex].disabled = true;
        }
        if (!this.game.wrapped) {
            this.mainMenuItems[itemIndex - 1].disabled = true;
        }
        // The quit item (flag 1) is last, which goBack relies on when it selects count - 1.
        this.mainMenuItems[itemIndex] = new MenuItem(10, 1, 0, null);
        itemIndex++;
        this.mainMenu = new Menu(24, this.mainMenuItems, this.mainMenuCount, 0);
        this.currentMenu = this.mainMenu;
        this.dimmed = false;
    }


    /**
     * Requests the pack list for the medium size code; downloadMode 1 makes update validate and
     * parse the reply and makes paint show the searching text.
     */
    void startPackDownload() {
        this.downloadRequest = new DownloadRequest(this);
        String url = this.packListUrl;
        String query = new StringBuffer().append("func=ListAllPacks&sizecode=").append("jmedium").toString();
        startDownload(this.downloadRequest, url, query);
        this.downloadMode = 1;
    }


    /**
     * The expected byte size from the list is stored in the request before the thread starts;
     * paint draws progress against it and the record store write uses it.
     */
    void startDownloadOf(int index) {
        this.downloadRequest = new DownloadRequest(this);
        this.downloadRequest.length = this.packs[index].byteSize;
        String url = this.packListUrl;
        String query = (new StringBuffer()).append("func=DownloadPack&sizecode=").append(this.packs[index].sizeCode).append("&packid=").append(this.packs[index].packId).toString();
        startDownload(this.downloadRequest, url, query);
        this.downloadMode = 0;
    }


    /**
     * Each newline-terminated line holds seven tab-separated fields: id, name, description, size
     * code, byte size, date and extra. A final line without a newline is ignored. The packs array
     * has room for 10 entries; lines after the tenth are ignored.
     */
    void parsePackList() {
        String text = new String(this.downloadRequest.data);
        int pos = 0;
        this.packCount = 0;
        this.packs = new LevelEntry[10];
        int lineEnd;
        while (this.packCount < this.packs.length && (lineEnd = text.indexOf('\n', pos)) != -1) {
            String line = text.substring(pos, lineEnd);
            int start = 0;
            this.packs[this.packCount] = new LevelEntry();
            int tab1 = line.indexOf('\t', start);
            // A line with fewer tabs than fields makes indexOf return -1, and substring then
            // throws, which this method does not catch.
            this.packs[this.packCount].packId = Integer.valueOf(line.substring(start, tab1)).intValue();
            int start2 = tab1 + 1;
            int tab2 = line.indexOf('\t', start2);
            this.packs[this.packCount].name = line.substring(start2, tab2);
            int start3 = tab2 + 1;
            int tab3 = line.indexOf('\t', start3);
            this.packs[this.packCount].description = line.substring(start3, tab3);
            int start4 = tab3 + 1;
            int tab4 = line.indexOf('\t', start4);
            this.packs[this.packCount].sizeCode = line.substring(start4, tab4);
            int start5 = tab4 + 1;
            int tab5 = line.indexOf('\t', start5);
            this.packs[this.packCount].byteSize = Integer.valueOf(line.substring(start5, tab5)).intValue();
            int start6 = tab5 + 1;
            int tab6 = line.indexOf('\t', start6);
            String dateText = line.substring(start6, tab6);
            this.packs[this.packCount].dateCode = 0;
            // A date field is read by position: characters 0-3 as the year, 5-6 as the month and
            // 8-9 as the day, packed as year << 16 | month << 8 | day. An empty field leaves
            // dateCode 0.
            if (dateText.length() > 0) {
                this.packs[this.packCount].dateCode = Integer.valueOf(dateText.substring(0, 4)).intValue() << 16;
                this.packs[this.packCount].dateCode |= Integer.valueOf(dateText.substring(5, 7)).intValue() << 8;
                this.packs[this.packCount].dateCode |= Integer.valueOf(dateText.substring(8, 10)).intValue();
            }
            int start7 = tab6 + 1;
            int len = line.length();
            this.packs[this.packCount].extra = line.substring(start7, len);
            // The line length plus its newline advances pos to the start of the next line.
            pos += len + 1;
            this.packCount++;
        }
    }


    /**
     * The last byte of the buffer is left out, and Math.max keeps a zero length from giving a
     * negative count. A reply is rejected if it starts with "E", has no tab, or is shorter than 5
     * characters.
     */
    boolean isPackListValid() {
        String text = new String(this.downloadRequest.data, 0, Math.max(this.downloadRequest.length - 1, 0));
        if (text.startsWith("E")) {
            return false;
        }
        if (text.indexOf('\t') == -1) {
            return false;
        }
        if (text.length() < 5) {
            return false;
        }
        return true;
    }


    void scanStoredPacks() {
        try {
            // One item per pack plus a back item (flag 2), which starts disabled and is selected
            // only when there are no packs.
            this.packItems = new MenuItem[this.packCount + 1];
            int i;
            for (i = 0; i < this.packCount; i++) {
                this.packItems[i] = new MenuItem(-1, 1048576, i, null);
            }
            this.packItems[i] = new MenuItem(13, 2, 0, null);
            this.packItems[i].disabled = true;
            this.packMenu = new Menu(55, this.packItems, this.packCount + 1, 0);
            // Backing out of the pack menu leads to the download menu, and backing out of a
            // download leads to the pack list.
            this.packMenu.parent = this.downloadMenu;
            this.confirmMenu.parent = this.packMenu;
            if (this.packCount > 0) {
                this.packMenu.selected = 0;
            } else {
                this.packMenu.selected = i;
            }
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("download", true);
                // Room is the store's current size plus its free space, less a 256-byte margin;
                // packs larger than that are disabled.
                int available = rs.getSize() + rs.getSizeAvailable() - 256;
                for (int k = 0; k < this.packCount; k++) {
                    if (available < this.packs[k].byteSize) {
                        this.packItems[k].disabled = true;
                        // The selection only moves when the pack being disabled is the selected
                        // one. Once it passes the last pack, the back item is enabled and
                        // selected, notice 175 opens, and the scan stops there.
                        if (this.packMenu.selected == k) {
                            this.packMenu.selected++;
                            if (this.packMenu.selected >= this.packCount) {
                                this.packMenu.selected = this.packCount;
                                this.packItems[this.packCount].disabled = false;
                                setNoticeText(175);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                        rs = null;
                    }
                } catch (Exception ex) {}
            }
        } catch (Exception e2) {}
    }

    /**
     * Drops the pack menu before a new list is parsed; update rebuilds it through scanStoredPacks.
     */
    void clearPackMenus() {
        this.packItems = null;
        this.packMenu = null;
    }

}
