/*
 * Runs the title flow as a state machine: splash buttons, a sound question, the main and options
 * menus, text pages, a friend-number form and SMS screens. onKey routes each key by state.
 * onKeyReleased runs once per call to advance splash timers and the text box, and paint draws
 * whatever the current state shows. Volume and settings live in the shared GameController.options
 * array, and the static optionEnabled array decides which main-menu entries can be picked.
 * SmsSender calls back onSending, onSent and onError from its own thread, and each callback swaps
 * the text box to a new message.
 */
package classes;

import game.SeaDogs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class MainScreen implements ScreenListener, Scene
{
  // Constants
  static final byte MAIN_MENU = 0;
  private static final byte SHOWING_TEXT = 1;
  private static final byte OPTIONS_MENU = 2;
  static final byte FIRST_SPLASH = 3;
  private static final byte SECOND_SPLASH = 4;
  private static final byte SOUND_QUESTION = 5;
  static final byte END_TEXT = 6;
  private static final byte SHOWING_ABOUT = 11;
  private static final byte SMS_SENDING = 12;
  private static final byte SMS_SENT = 13;
  private static final byte SMS_ERROR = 14;
  private static final byte SMS_COMPLETE = 15;
  private static final byte SMS_IDLE = 16;
  private static final byte SMS_OPTIONS = 17;
  private static final byte PRE_SMS = 18;

  /**
   * Static, so the constructor's changes carry over to every later MainScreen; entries 0, 1, 2, 7
   * and 10 are rewritten there based on progress and on the links SeaDogs provides.
   */
  private static boolean[] optionEnabled = { false, false, true, false, true, true, true, true, false, false, false, true, true };

  private final ImageFont font = GameController.instance.font;

  // Member variables
  private Picker mainMenu;
  private Picker optionsMenu;
  private Picker currentMenu;
  private Picker confirmMenu;

  private Ship continueItem;
  private Ship newGameItem;

  /**
   * One ListMenu is shared by every text, end and SMS screen; each screen re-opens it with new
   * lines.
   */
  private ListMenu textBox = null;

  private Actor[] buttons;

  /**
   * Spawned from the type-42 prototype and handed to the ListMenu; setMenu stops and hides both
   * whenever a menu is shown.
   */
  private final Actor leftSprite, rightSprite;
  private byte buttonIndex;

  /**
   * Counts onKeyReleased calls during the splashes; each splash lasts until it passes 40.
   */
  private int tick;
  private byte state;
  private boolean paused;
  /**
   * Set by each screen change and never cleared here, so isBlocking reports true after the first
   * change.
   */
  private boolean dirty = false;

  private String title = "";
  private String body = "";

  private SmsSender smsService;
  /**
   * Holds the state from before a send; onSent resets it to 0.
   */
  private byte savedState = 0;

  /**
   * True for the three states drawn and driven by a Picker.
   */
  private static boolean isMenuState(byte value)
  {
    return value == MAIN_MENU || value == OPTIONS_MENU || value == SOUND_QUESTION;
  }


  // Constructor
  MainScreen(byte displayMode)
  {
    Stage mainGame = GameController.instance.level;
    // The type-44 actor is taken off the stage but still passed to each Picker.
    Ship cameraUnit = (Ship) mainGame.findByType((byte) 44);
    mainGame.removeActor(cameraUnit);
    continueItem = (Ship) mainGame.findByType((byte) 40);
    newGameItem = (Ship) mainGame.findByType((byte) 41);

         // canContinue
    if (GameController.options[2]!=0 || GameController.options[3]!=0 || GameController.options[4]!=0 || GameController.options[5]!=0)
    {
      // Any progress in options 2 to 5 enables entries 0 and 1 and disables entry 2; a value of 5
      // in options[2] disables entry 0 again.
      optionEnabled[0] = true;
      optionEnabled[1] = true;
      optionEnabled[2] = false;
      if (GameController.options[2]==5) { optionEnabled[0] = false; }
    }

    optionEnabled[10] = (SeaDogs.instance.wapLinkName != null);

    optionEnabled[7] = (SeaDogs.instance.friendSmsNumber != null);

    String[] mainLabels = new String[13];
    System.arraycopy(GameController.strings, 0, mainLabels, 0, 13);
    // The main menu gets the first 13 strings as labels and the shared optionEnabled flags, so its
    // indices 0 to 12 match the branches in onKey.
    mainMenu = new Picker(this, (short) 90, (short) 60, (byte) 13, mainLabels, null, optionEnabled, true, GameController.mode, continueItem, newGameItem, cameraUnit);
    String[] optionLabels = new String[4];
    System.arraycopy(GameController.strings, 13, optionLabels, 0, 4);
    // The options menu has three items: volume at index 0, a toggle sprite at index 1 and
    // save-and-back at index 2.
    optionsMenu = new Picker(this, (short) 90, (short) 60, (byte) 3, optionLabels, null, new boolean[] { false, true, false }, false, (byte) 0, continueItem, newGameItem, cameraUnit );

    confirmMenu = new Picker(this, (short) 90, (short) 60, (byte) 2, new String[] { GameController.strings[30], GameController.strings[31] }, GameController.strings[29], new boolean[] { false, false }, false, (byte) 0, continueItem, newGameItem, cameraUnit );

    buttons = new Actor[2];
    buttons[0] = mainGame.findByType((byte) 45);
    buttons[1] = mainGame.findByType((byte) 46);

    Actor prototype = mainGame.actorsByType[42];
    // rightSprite starts in state 1 so the pair can show different frames; both stay hidden until
    // the text box uses them.
    leftSprite = prototype.spawn((short) 0, (short) 0, (byte) 0); rightSprite = prototype.spawn((short) 0, (short) 0, (byte) 0);
    rightSprite.visible = false; rightSprite.setState( ((byte) 1) );
    leftSprite.visible = false;

    // Centres both items: a 40-pixel-wide sprite gives (128 - 40) >> 1 = 44.
    continueItem.posX = newGameItem.posX = (short) ((128 - continueItem.width) >> 1);

    smsService = new SmsSender(this);
    textBox = new ListMenu(this, newGameItem, continueItem, rightSprite, leftSprite);

    // displayMode picks the start: the first-run splashes, the end text or the main menu.
    if (displayMode == FIRST_SPLASH) initButtons();
    else if (displayMode == END_TEXT)
    {
      body = GameController.strings[37];
      dirty = true;
      // If reading the end text throws, lines stays null and is passed to open as is.
      String[] lines = null; try { lines = RandomUtil.readLines("/end.txt", font); } catch (Exception ex) {}
      textBox.open(lines, false, true, false);
      state = END_TEXT;
    }
    else setMenu(mainMenu, MAIN_MENU);
  }

  /**
   * Centres both buttons on the 128 by 160 screen, shows only the first and starts the
   * FIRST_SPLASH timer that onKeyReleased advances.
   */
  private void initButtons()
  {
    buttonIndex = 0;
    for (int i = 0; i < 2; ++i)
    {
      Actor currentButton = buttons[i];
      currentButton.setState((byte) 0);
      currentButton.posX = (short) ((128 - currentButton.width) >> 1);
      currentButton.posY = (short) ((160 - currentButton.height) >> 1);
      currentButton.visible = false;
    }
    buttons[buttonIndex].visible = true;
    buttons[buttonIndex].setState((byte) 0);
    tick = 0;
    dirty = true;
    state = FIRST_SPLASH;
  }

  /**
   * Takes buttons[0] off the stage; it must run before removeSecondButton, which drops the whole
   * array.
   */
  private void removeFirstButton()
  {
    Stage mainGame = GameController.instance.level;
    for (int i = 0; i < 1; ++i)
    {
      mainGame.removeActor(buttons[0]); buttons[0] = null;
    }
  }

  /**
   * After this, buttons is null, so no splash state may touch it again.
   */
  private void removeSecondButton()
  {
    Stage mainGame = GameController.instance.level;
    mainGame.removeActor(buttons[1]); buttons[1] = null; buttons = null;
  }

  // Method definitions
  private void setMenu(Picker Menu, byte stateID)
  {
    // Stops and hides the text box's side sprites so they do not linger over the menu.
    rightSprite.speedY = 0;
    leftSprite.speedY = 0;

    rightSprite.visible = false; leftSprite.visible = false;

    dirty = true;
    // The old menu hides its items before the new one lays out its own, so only one menu's items
    // show.
    if (currentMenu != null) currentMenu.hideItems();
    currentMenu = Menu;
    currentMenu.layoutItems();
    state = stateID;
  }

/**
 * Opens a text page from a resource file, with an empty title and string 37 at the bottom right.
 */
private void showText(String fileName)
{
  title = "";
  body = GameController.strings[37];
  currentMenu.cursorSprite.visible = false;
  dirty = true;
  // A failed read leaves lines null, which open receives unchanged.
  String[] lines = null; try { lines = RandomUtil.readLines(fileName, font); } catch (Exception ex) {}
  textBox.open(lines, true, false, false);
  state = SHOWING_TEXT;
}

  // Method definitions
  public final void onKey(KeyInput KeyState)
  {
    // While paused every key is ignored; a message in onMessage clears the flag.
    if (paused) return;

    boolean menuResult = false;

    // The active Picker or text box sees the key first; when it reports the key as used, nothing
    // below runs.
    if (isMenuState(state)) menuResult = currentMenu.handleKey(KeyState);
    else if (state == SHOWING_TEXT || state == END_TEXT) menuResult = textBox.handleKey(KeyState);
    if (menuResult) return;

    // The options menu handles all its keys here and returns, so the general fire and soft-key
    // code below never sees it.
    if (state == OPTIONS_MENU)
    {
      if (KeyState.firePressed() && KeyState.fireTicks()==0)
      {
        if (currentMenu.selectedIndex == 1)
        {
          if (!currentMenu.horizontal && currentMenu.enabled[ currentMenu.selectedIndex ])
          {
            // Flips the toggle sprite between states 0 and 1; a disabled or horizontal menu leaves
            // it as is.
            int y = (currentMenu.optionSprites[ currentMenu.selectedIndex ].state == 1) ? ((byte) 0) : ((byte) 1);
            currentMenu.optionSprites[ currentMenu.selectedIndex ].setState( ((byte) y) );
          }
          // The setting is read back from the sprite, so options[1] is 1 exactly when the sprite
          // shows state 1.
          GameController.options[1] = (byte) ((currentMenu.optionSprites[ 1 ].state == 1) ? 1 : 0);
          GameController.vibrate();
        }
        else if (currentMenu.selectedIndex == 2) // Save & Back
        {
          GameController.options[1] = (byte) ((currentMenu.optionSprites[1].state == 1) ? 1 : 0);
          setMenu(mainMenu, MAIN_MENU);
        }
      }
      else if (KeyState.leftPressed() && KeyState.leftTicks()==0)
      {
        if (currentMenu.selectedIndex == 0)
        {
          // Volume runs from 0 to 5 in steps of one, and the label is rebuilt as string 13 plus
          // the level in braces.
          if (GameController.options[0] > 0)
          {
            GameController.options[0] -= 1;
            currentMenu.labels[ 0 ] = (new StringBuffer()).append(GameController.strings[13]).append(" { ").append(GameController.options[0]).append(" }").toString();
          }

          // Maps level to percent: level 3 gives 100 * 3 / 5 = 60, level 5 gives 100.
          GameController.setVolume((100 * GameController.options[0]) / 5);

          // Level 0 stops the music; any higher level restarts it.
          if (GameController.options[0] == 0) { GameController.stopMusic(false); }
          else GameController.playMusic(true);
        }
      }
      else if (KeyState.rightPressed() && KeyState.rightTicks()==0)
      {
        // The right key only acts below 5, so the level cannot pass the top of the range.
        if (currentMenu.selectedIndex == 0 && GameController.options[0] < 5)
        {
          GameController.options[0] += 1;
          currentMenu.labels[ 0 ] = (new StringBuffer()).append(GameController.strings[13]).append(" { ").append(GameController.options[0]).append(" }").toString();

          GameController.setVolume((100 * GameController.options[0]) / 5);

          GameController.playMusic(true);
        }
      }
      return;
    }

    if (KeyState.firePressed() && KeyState.fireTicks()==0)
    {
      if (state == MAIN_MENU)
      {
        if (currentMenu.selectedIndex == 0)
        {
          GameController.mode = (byte) 0;
          // Continue resumes at the chapter after the stored progress: options[2] = 2 gives
          // chapter 3.
          GameController.instance.chapter = (byte) (GameController.options[2] + 1);
          GameController.instance.enterLevelSelect();
          return;
        }
        else if (currentMenu.selectedIndex == 2 || currentMenu.selectedIndex == 1)
        {
          // Entries 1 and 2 go to level select without setting a chapter, leaving the current one.
          GameController.mode = (byte) 0;
          GameController.instance.enterLevelSelect();
          return;
        }
        else if (currentMenu.selectedIndex == 4)
        {
          // Mode takes the index value 4; enterBabe gets 0 with no progress in options[2] and 1
          // otherwise.
          GameController.mode = (byte) currentMenu.selectedIndex;
          if (GameController.options[2]==0) GameController.instance.enterBabe((byte) 0);
          else GameController.instance.enterBabe((byte) 1);
        }
        else if (currentMenu.selectedIndex == 6) showText("/help.txt");
        else if (currentMenu.selectedIndex == 11) showText("/about.txt");
        else if (currentMenu.selectedIndex == 12)
        {
          SeaDogs.instance.quit();
        }
        else if (currentMenu.selectedIndex == 5)
        {
          setMenu(optionsMenu, OPTIONS_MENU);
          // Labels and widths are set after setMenu, since currentMenu is now the options menu;
          // all three items take the width of string 15.
          currentMenu.labels[0] = (new StringBuffer()).append(GameController.strings[13]).append(" { ").append(GameController.options[0]).append(" }").toString();
          currentMenu.optionSprites[ 1 ].setState( (byte) (GameController.options[1] == 1 ? 1 : 0) );
          currentMenu.itemWidths[ 0 ] = currentMenu.itemWidths[ 2 ] = currentMenu.itemWidths[ 1 ] = font.textWidth(GameController.strings[15]);
        }
        else if (currentMenu.selectedIndex == 10) try { SeaDogs.instance.platformRequest(SeaDogs.instance.wapLinkName); } catch (ConnectionNotFoundException ex) {}
        else if (currentMenu.selectedIndex == 7)
        {
            // Hides the menu and detaches the canvas listener so keys go to the form instead of
            // this screen.
            continueItem.visible = false;
            newGameItem.visible = false;
            currentMenu.cursorSprite.visible = false;
            dirty = true;

            GameController.canvas.setListener(null);
            form = new FriendNumberForm(GameController.strings[44], this);


            // Prefill the number field with the stored friend number
            try
            {
              RecordStore rs = null;
              // Prefills the number from the first record of this store, read as one UTF string;
              // any failure leaves the field as the form built it.
              rs = RecordStore.openRecordStore("frndNumRMS", true);
              if(rs.getNumRecords() > 0)
              {
                RecordEnumeration re = rs.enumerateRecords(null, null, true);
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                String output = dis.readUTF();
                form.numberField.setString(output);
              }
              rs.closeRecordStore();
            }
            catch(Exception ex){}


            Display.getDisplay(SeaDogs.instance).setCurrent(form);
            form.append("Shit"); form.delete(form.size() - 1);
        }
        else if (currentMenu.selectedIndex == 8)
        {
          showSmsPrompt();
        }
      }
      else if (state == FIRST_SPLASH)
      {
        // Fire during the first splash skips both splashes: the buttons are removed in order and
        // the sound question opens.
        removeFirstButton();
        removeSecondButton();
        setMenu(confirmMenu, SOUND_QUESTION);
        return;
      }
      else if (state == SOUND_QUESTION)
      {
        GameController.instance.firstRun = false;
        // Index 1 keeps the stored level, or uses 3 if it was 0; any other choice sets 0. From
        // level 0, choosing 1 gives 3, so setVolume gets 60.
        GameController.options[0] = (currentMenu.selectedIndex == 1) ? (GameController.options[0] > 0 ? GameController.options[0] : ((byte) 3)) : ((byte) 0);
        GameController.setVolume((100 * GameController.options[0]) / 5);
        GameController.playMusic(false);
        setMenu(mainMenu, MAIN_MENU);
        return;
      }
      else if (state == SMS_OPTIONS)
      {
        sendSms();
      }
    } // KeyState.firePressed()

    else if (KeyState.softPressed[1] && KeyState.softTicks[1]==0)
    {
      if (state == OPTIONS_MENU) setMenu(mainMenu, MAIN_MENU);
      else if (state == SMS_OPTIONS) sendSms();
    }
    else if (KeyState.softPressed[2] && KeyState.softTicks[2]==0)
    {
      // The right soft key closes the text box on any SMS screen.
      if (state == SMS_OPTIONS || state == SMS_COMPLETE || state == SMS_ERROR || state == SMS_SENT || state == SMS_IDLE|| state == PRE_SMS)
      {
        textBox.requestClose();
      }
    }
  }

private void sendSms()
{
  // The send runs on SmsSender's own thread, so the results arrive later through onSending, onSent
  // or onError.
  smsService.send("5550", "SMS_CONTENT_ID");
}
  public final void paint(Graphics graphics)
  {
    // The clip is saved first and restored at the end, so changes made while drawing the menu or
    // text box do not reach the caller.
    int clipX = graphics.getClipX();
    int clipY= graphics.getClipY();
    int clipW= graphics.getClipWidth();
    int clipH= graphics.getClipHeight();
    switch (state)
    {
      case MAIN_MENU:
      case OPTIONS_MENU:
      case SOUND_QUESTION:
        currentMenu.paint(graphics);
        break;

      case END_TEXT:
        // The end text clears the screen to black, then falls through to the shared text drawing.
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,128,160);
      case SHOWING_TEXT:
      case SHOWING_ABOUT:
      case SMS_SENDING:
      case SMS_SENT:
      case SMS_ERROR:
      case SMS_COMPLETE:
      case SMS_IDLE:
      case SMS_OPTIONS:
      case PRE_SMS:
        textBox.paint(graphics);
        // The title sits at x 5, and the body is right-aligned to end at x 123, both one line
        // above the bottom edge.
        font.drawText(graphics, 5, 160 - font.spacing, title);
        font.drawText(graphics, 123 - font.textWidth(body), 160 - font.spacing, body);
        break;
      case FIRST_SPLASH:
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,128,160);
        break;
      case SECOND_SPLASH:
        break;

      default:
    }
    graphics.setClip(clipX, clipY, clipW, clipH);
  }

  public final void onKeyReleased(KeyInput KeyState)
  {
    // Text and SMS screens only tick the text box; the states from SHOWING_ABOUT to PRE_SMS are
    // checked through RandomUtil.inRange.
    if (state == SHOWING_TEXT || state == END_TEXT || RandomUtil.inRange((short) state, (short) SHOWING_ABOUT, (short) PRE_SMS))
      textBox.tick();
    else if (paused)
    {
      if (isMenuState(state)) currentMenu.animate();
    }
    else if (state == FIRST_SPLASH)
    {
      ++tick;
      // After 41 calls the first button is removed and the second is shown centred at y 120.
      if (tick > 40)
      {
        buttons[buttonIndex].visible = false;
        buttonIndex += 1;
        if (buttonIndex == 1)
        {
          removeFirstButton();
          buttons[1].posX = (short) ((128 - buttons[1].width) >> 1);
          buttons[1].posY = 120;
          buttons[buttonIndex].visible = true;
          state = SECOND_SPLASH;

          tick = 0;
        } else
        {
          // possibly unreachable
          buttons[buttonIndex].visible = true;
          tick = 0;
        }
      }
    }
    else if (state == SECOND_SPLASH)
    {
      // The second splash also waits 41 calls, then opens the sound question.
      ++tick; if (tick > 40) { removeSecondButton(); setMenu(confirmMenu, SOUND_QUESTION); }
    }
  }

  public final void onEnter()
  {
    Stage mainGame = GameController.instance.level;
    mainGame.minScrollX = 0;
    mainGame.edgeWidth = 128;
    mainGame.edgeHeight = 160;
    mainGame.setViewWidth((short) 128);
    // With the edges and view both 128 wide, maxScrollX comes to 0, so the screen cannot scroll
    // sideways.
    mainGame.maxScrollX = (short) (mainGame.edgeWidth - mainGame.viewWidth);
    mainGame.maxScrollY = (short) (mainGame.edgeHeight - mainGame.viewHeight);
  }

  public final void onMessage(byte messageType, Actor sender, Object value)
  {
    // Two message types set and clear paused, and a third returns to the main menu.
    if (messageType == 0xb)
    {
      paused = true;
    }
    else if (messageType == 0x16)
    {
      paused = false;
    }
    else if (messageType == 0x42)
    {
      setMenu(mainMenu, MAIN_MENU);
    }
  }

  /**
   * The scene reports itself as blocking once any screen change has set dirty.
   */
  public final boolean isBlocking() { return dirty; }

  private void resetUi()
  {
    continueItem.visible = false;
    newGameItem.visible = false;
    // The cursor is hidden only when a menu has been set; this check guards against a missing
    // menu.
    if (currentMenu!=null) currentMenu.cursorSprite.visible = false;
    dirty = true;
  }

  private void showSmsPrompt()
  {
    resetUi();
    body = GameController.strings[15];
    title = GameController.strings[45];
    // The prompt text is wrapped to 96 pixels, with string 45 as title and string 15 at the bottom
    // right.
    String[] lines = RandomUtil.wrapText(GameController.strings[49], 96, font);
    textBox.open(lines, true, false, true);
    state = SMS_OPTIONS;
  }

  public final void onSending()
  {
    // Keeps the state from before sending, so onError and onSent can tell a send started from
    // SMS_OPTIONS.
    savedState = state;
    resetUi();
    title = "";
    body = "";
    textBox.open(RandomUtil.wrapText(GameController.strings[43], 96, font), true, false, true);
    state = SMS_SENDING;
  }

  public final void onError(Throwable error)
  {
    // When Connector.open fails, onSending has not yet run, so state is still SMS_OPTIONS; after
    // it runs, savedState holds that value. Either way the prompt reopens.
    if (state == SMS_OPTIONS || savedState == SMS_OPTIONS) { showSmsPrompt(); return; }

    resetUi();
    title = "";
    body = GameController.strings[37];
    textBox.open(RandomUtil.wrapText(GameController.strings[47], 96, font), true, false, true);
    state = SMS_ERROR;
  }

  public final void onSent()
  {
    // A send started from the prompt ends on SMS_COMPLETE with string 51; any other send ends on
    // SMS_SENT with string 46.
    if (state == SMS_OPTIONS || savedState == SMS_OPTIONS)
    {
      resetUi();
      title = "";
      body = GameController.strings[37];
      String[] lines = RandomUtil.wrapText(GameController.strings[51], 96, font);

      textBox.open(lines, true, false, true);
      // Resetting savedState keeps a later send from being taken as one started at the prompt.
      savedState = 0;
      state = SMS_COMPLETE;
      return;
    }
    resetUi();
    title = "";
    body = GameController.strings[37];
    textBox.open(RandomUtil.wrapText(GameController.strings[46], 96, font), true, false, true);
    state = SMS_SENT;
  }

  /**
   * Built when main-menu entry 7 is chosen and kept so its number field can be prefilled.
   */
  private FriendNumberForm form;

} // class
