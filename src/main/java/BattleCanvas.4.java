import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class BattleCanvas extends GameCanvas implements Runnable {

  public static StringBuffer message = new StringBuffer(64);

  public static boolean isMyMove;
  public static boolean boardInMotion = true;
  public static boolean inPower;
  public static boolean isChoosingPower;
  public static boolean endMove;
  public static boolean wantReplay;
  public static boolean isDraw;
  public static boolean pauseForAi;
  public static boolean teleportMode;
  public static boolean healMode;
  public static boolean imprisonMode;
  public static boolean exchangeMode;
  public static boolean summonMode;
  public static boolean reviveMode;
  public static int screenWidth;
  public static int screenHeight;
  private static int boardWidth = 169;
  private static int boardHeight = 169;
  public static int cursorCol;
  public static int cursorRow;
  public static int animFrame;
  public static int attackDirX;
  public static int attackDirY;
  public static int ownPrisonCol;
  public static int ownPrisonRow;
  private static int extraValue;
  private static int secondDirX;
  private static int secondDirY;
  private static int enemyPrisonCol;
  private static int enemyPrisonRow;
  public static int playerId = 0;
  public static int opponentId;
  static final String[] unitNames = {
          "Archer", "Genie", "Golem", "Valkyrie", "Phoenix",
          "Soldier", "Unicorn", "Wizard", "Water", "Shading Cycle",
          "Banshee", "Basilisk", "Dragon", "Goblin", "Manticore",
          "Troll", "Shapeshifter", "Sorceress", "Fire", "Power Point"};
  public static int screenState = 20;
  private static boolean enemySummoning = false;
  public static boolean pulseColors = false;
  private static int pieceClipHeight = 18;
  public static int hintCount = 0;
  public static boolean extraFlag = false;
  static StringBuffer primaryText = new StringBuffer(64);
  static StringBuffer secondaryText = new StringBuffer(64);
  static boolean highlightBothLines = false;
  public static final int[] listedBoardPieces = {
          0, 4, 4, 4, 8};
  public static final int[] listedCastleCol = {
          4, 0, 4, 8, 4};
  public static int[][] boardPieces = new int[9][9];
  public static int[][] boardTiles = new int[9][9];
  public static int[] pieceOwner = new int[21];
  static Image boardSheet;
  static Image[] lightEffects = new Image[9];
  static Image[] darkEffects = new Image[9];
  static Sprite[] lightSprites = new Sprite[9];
  static Sprite[] darkSprites = new Sprite[9];
  static boolean[] spriteMirrored = {
          false, false, false, false, false, false, false, false, false, false,
          false, false, false, false, false, false, false, false, false};
  private static boolean moveAllowed = true;
  public static int[] cursorPos = {0, 0, 0, 0};
  private static int cursorSpeed = 5;
  static boolean stalemateCountdown = false;
  static int turnsToStalemate = 12;
  private static int[][] extraGrid = new int[9][9];
  private static int extraCount = 0;
  private static boolean showEnemySpell = false;
  private static int[] extraSlots = new int[5];
  public static int casterCol = -1;
  public static int casterRow = -1;
  private static boolean[][] dirtyCells = new boolean[9][9];
  private static int extraIndex = 0;

  private static boolean isKeySquare(int col, int row) {
    for (int i = 0; i < 5; ++i) {
      if (col == listedBoardPieces[i] && row == listedCastleCol[i]) {
        return true;
      }
    }
    return false;
  }

  private synchronized void checkVictory(int movingSide) {
    int ownPieces = 0;
    int enemyPieces = 0;

    // free pieces of each side
    for (int col = 0; col < 9; ++col) {
      for (int row = 0; row < 9; ++row) {
        if (pieceOwner[boardPieces[col][row]] == playerId
            && (ownPrisonCol != col || ownPrisonRow != row)) {
          ++ownPieces;
        }
        else if (pieceOwner[boardPieces[col][row]] == opponentId
                 && (enemyPrisonCol != col || enemyPrisonRow != row)) {
          ++enemyPieces;
        }
      }
    }

    if (endMove) {
      ++enemyPieces;
    }

    if (inPower) {
      ++enemyPieces;
      ++ownPieces;
    }

    if (enemyPieces < 1 && ownPieces > 0 && movingSide != opponentId) {
      wantReplay = true;
      pauseForAi = false;
      return;
    }

    if (ownPieces < 1 && enemyPieces > 0 && movingSide != playerId) {
      pauseForAi = true;
      wantReplay = false;
      return;
    }

    // imprisoned pieces still count for the stalemate check
    for (int col = 0; col < 9; ++col) {
      for (int row = 0; row < 9; ++row) {
        if (pieceOwner[boardPieces[col][row]] == playerId && ownPrisonCol == col
            && ownPrisonRow == row) {
          ++ownPieces;
        }
        else if (pieceOwner[boardPieces[col][row]] == opponentId
                 && enemyPrisonCol == col && enemyPrisonRow == row) {
          ++enemyPieces;
        }
      }
    }

    if (ownPieces < 5 && enemyPieces < 5) {
      showMessage("Stalemate in " + turnsToStalemate + " turns");
      stalemateCountdown = true;
    }

    if ( (stalemateCountdown && turnsToStalemate < 1) || (ownPieces < 1 && enemyPieces < 1)) {
      pauseForAi = false;
      wantReplay = false;
      isDraw = true;
      return;
    }

    int ownPoints = 0;
    int enemyPoints = 0;

    for (int i = 0; i < listedBoardPieces.length; ++i) {
      if (pieceOwner[boardPieces[listedBoardPieces[i]][listedCastleCol[i]]] == playerId) {
        ++ownPoints;
      }
      else if (pieceOwner[boardPieces[listedBoardPieces[i]][listedCastleCol[i]]] ==
               opponentId) {
        ++enemyPoints;
      }
    }

    if (ownPoints == 5) {
      wantReplay = true;
      pauseForAi = false;

      try {
        Thread.sleep(1000L);
      }
      catch (InterruptedException ex) {
      }
    }
    else if (enemyPoints == 5) {
      pauseForAi = true;
      wantReplay = false;

      try {
        Thread.sleep(1000L);
      }
      catch (InterruptedException ex) {
      }
    }
  }

  private static void drawCursor(Graphics g) {
    if (!moveAllowed) {
      if (pulseColors) {
        g.setColor(255 - 25 * animFrame, 0, 0);
      }
      else {
        g.setColor(255, 0, 0);
      }
    }
    else if (!isChoosingPower && !imprisonMode && !healMode) {
      if (playerId == 0) {
        if (pulseColors) {
          g.setColor(255 - 25 * animFrame, 255 - 25 * animFrame, 0);
        }
        else {
          g.setColor(255, 255, 0);
        }
      }
      else if (pulseColors) {
        g.setColor(255 - 25 * animFrame, 0, 255 - 25 * animFrame);
      }
      else {
        g.setColor(255, 0, 255);
      }
    }
    else if (pulseColors) {
      g.setColor(0, 255 - 25 * animFrame, 0);
    }
    else {
      g.setColor(0, 255, 0);
    }

    cursorPos = Archon.followTarget(cursorPos[0], cursorPos[1], 18, 18,
                                    cursorCol * 18, cursorRow * 18,
                                    18, 18, cursorSpeed);
    if (cursorPos[0] == cursorCol * 18 && cursorPos[1] == cursorRow * 18) {
      cursorSpeed = 5;
    }

    g.drawRect(7 + cursorPos[0] + 1, 7 + cursorPos[1] + 1, 15, 15);
    g.setColor(40, 40, 40);
    g.drawRect(7 + cursorPos[0], 7 + cursorPos[1], 17, 17);
    g.drawRect(7 + cursorPos[0] + 2, 7 + cursorPos[1] + 2, 13, 13);
  }

  private static void updateStatus(Graphics g) {
    if (!pauseForAi && !wantReplay && !isDraw) {
      if (isMyMove && screenState == 20 && !isChoosingPower && !endMove) {
        drawCursor(g);
      }

      g.setClip(0, 172, 176, 36);
      if (message.length() != 0) {
        setPrimaryText(message.toString());
        if (teleportMode || healMode || imprisonMode || exchangeMode
            || summonMode || reviveMode) {
          if (teleportMode) {
            setSecondaryText("<Teleport>");
          }
          else if (exchangeMode) {
            setSecondaryText("<Exchange>");
          }
          else if (healMode) {
            setSecondaryText("<Heal>");
          }
          else if (imprisonMode) {
            setSecondaryText("<Imprison>");
          }
          else if (summonMode) {
            setSecondaryText("<Summon>");
          }
          else if (reviveMode) {
            setSecondaryText("<Revive>");
          }
        }
      }
      else if (!teleportMode && !healMode && !imprisonMode && !exchangeMode
               && !summonMode && !reviveMode) {
        if (isMyMove && !isChoosingPower && boardPieces[cursorCol][cursorRow] != 20) {
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != playerId) {
            setPrimaryText(opponentNames[boardPieces[cursorCol][cursorRow]]);
            drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
          }
          else {
            setPrimaryText(unitNames[boardPieces[cursorCol][cursorRow]]);
            drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
          }

          if (enemyPrisonCol == cursorCol && enemyPrisonRow == cursorRow
              || ownPrisonCol == cursorCol && ownPrisonRow == cursorRow) {
            setSecondaryText("<Imprisoned>");
          }
          else {
            setSecondaryText(BOARD_TEXT[boardPieces[cursorCol][cursorRow]]);
          }
        }
        else if (isMyMove && !isChoosingPower && boardPieces[cursorCol][cursorRow] == 20) {
          if (isKeySquare(cursorCol, cursorRow)) {
            setPrimaryText("Occupy all 5 of");
            setSecondaryText("these to win");
          }
          else if (hintCount < 2 && casterCol > -1 && casterRow > -1
                   && (ownPrisonCol != casterCol || ownPrisonRow != casterRow)) {
            if (playerId == 0) {
              setPrimaryText("Click the Wizard");
              setSecondaryText("twice for spells");
            }
            else {
              setPrimaryText("Click the Sorceress");
              setSecondaryText("twice for spells");
            }
          }
          else {
            setSecondaryText("");
            setPrimaryText("");
          }

          highlightBothLines = true;
        }
        else if (isChoosingPower && !endMove) {
          if (boardPieces[cursorCol][cursorRow] != 20) {
            if (pieceOwner[boardPieces[cursorCol][cursorRow]] == playerId) {
              setPrimaryText(unitNames[boardPieces[cursorCol][cursorRow]]);
            }
            else {
              setPrimaryText(opponentNames[boardPieces[cursorCol][cursorRow]]);
            }
            setSecondaryText(BOARD_TEXT[boardPieces[cursorCol][cursorRow]]);
            drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
          }
          else {
            setSecondaryText("");
            setPrimaryText("");
          }
        }
      }
      else {
        if (boardPieces[cursorCol][cursorRow] != 20) {
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != playerId) {
            setPrimaryText(opponentNames[boardPieces[cursorCol][cursorRow]]);
          }
          else {
            setPrimaryText(unitNames[boardPieces[cursorCol][cursorRow]]);
          }
        }

        if (teleportMode) {
          setSecondaryText("<Teleport>");
          if (isChoosingPower) {
            setPrimaryText("Pick a destination");
          }
          else if (pieceOwner[boardPieces[cursorCol][cursorRow]] != playerId) {
            setPrimaryText("Pick an allied unit");
          }
        }
        else if (exchangeMode) {
          setSecondaryText("<Exchange>");
          if (boardPieces[cursorCol][cursorRow] == 20) {
            setPrimaryText("Pick any unit");
          }
        }
        else if (healMode) {
          setSecondaryText("<Heal>");
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != playerId) {
            setPrimaryText("Pick an allied unit");
          }
        }
        else if (imprisonMode) {
          setSecondaryText("<Imprison>");
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != opponentId) {
            setPrimaryText("Pick an enemy unit");
          }
        }
        else if (summonMode) {
          setSecondaryText("<Summon>");
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != opponentId) {
            setPrimaryText("Pick an enemy unit");
          }
        }
        else if (reviveMode) {
          setSecondaryText("<Revive>");
          if (boardPieces[cursorCol][cursorRow] != 20) {
            setPrimaryText("Pick an empty square");
          }
          else {
            setPrimaryText("Pick next to caster");
          }
        }

        if (boardPieces[cursorCol][cursorRow] != 20) {
          drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
        }
      }

      int firstLineY = 178;
      int secondLineY = firstLineY + 10;
      // the text is only drawn once the cursor has reached its square
      if (screenState == 20 && isMyMove && cursorCol * 18 == cursorPos[0]
          && cursorRow * 18 == cursorPos[1]) {
        if (highlightBothLines) {
          Archon.highlightFont.drawText(g, primaryText.toString(), 0, firstLineY, screenWidth, 0);
          Archon.highlightFont.drawText(g, secondaryText.toString(), 0, secondLineY, screenWidth, 0);
        }
        else {
          Archon.highlightFont.drawText(g, primaryText.toString(), 0, firstLineY, screenWidth, 0);
          Archon.normalFont.drawText(g, secondaryText.toString(), 0, secondLineY, screenWidth, 0);
        }
        highlightBothLines = false;
      }

      if (isMyMove) {
        if (playerId == 0) {
          Archon.drawImg(g, 0, 21, 173);
        }
        else {
          Archon.drawImg(g, 0, 146, 173);
        }
      }
      else {
        if (playerId != 0) {
          Archon.drawImg(g, 1, 21, 173);
        }
        else {
          Archon.drawImg(g, 1, 146, 173);
        }

        if ( (screenState > -1 && screenState < 7 || enemySummoning) && showEnemySpell) {
          if (enemySummoning) {
            setPrimaryText("Enemy: Summon");
          }
          else if (screenState == 5) {
            setPrimaryText("Enemy: Revive");
          }
          else if (screenState == 2) {
            setPrimaryText("Enemy: Teleport");
          }
          else if (screenState == 3) {
            setPrimaryText("Enemy: Shift Time");
          }
          else if (screenState == 4) {
            setPrimaryText("Enemy: Exchange");
          }
          else if (screenState == 1) {
            setPrimaryText("Enemy: Heal");
          }
          else if (screenState == 0) {
            setPrimaryText("Enemy: Imprison");
          }
          setSecondaryText("");
          Archon.normalFont.drawText(g, primaryText.toString(), 0, 179, screenWidth, 0);
        }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private static void setPrimaryText(String text) {
    Archon.updateSidePanel = true;
    primaryText.delete(0, 64);
    primaryText.append(text);
  }

  private static void setSecondaryText(String text) {
    Archon.updateSidePanel = true;
    secondaryText.delete(0, 64);
    secondaryText.append(text);
  }

  public static void showMessage(String text) {
    if (!isMyMove) {
      return;
    }
    message.delete(0, 64);
    message.append(text);
    setSecondaryText("");
  }

  private static void drawHighlights(Graphics g) {
    if (pulseColors) {
      g.setColor(255, 0, 125);
    }
    else {
      g.setColor(255 - 11 * animFrame, 0, 125 - 11 * animFrame);
    }

    for (int col = 0; col < 9; ++col) {
      for (int row = 0; row < 9; ++row) {
        if (dirtyCells[col][row]) {
          int x = 7 + col * 18;
          int y = 7 + row * 18;
          if (boardPieces[col][row] < 10) {
            drawPiece(g, boardPieces[col][row], x, y, 5, 1, false);
          }
          else {
            drawPiece(g, boardPieces[col][row], x, y, 2, 1, false);
          }

          // bars over imprisoned pieces
          if (!inPower && boardInMotion
              && (col == ownPrisonCol && row == ownPrisonRow
                  || col == enemyPrisonCol && row == enemyPrisonRow)
              && screenState != 0) {
            g.drawRect(x + 1, y + 1, 15, 15);
            g.drawRect(x + 6, y + 1, 5, 15);
          }

          if ( (col != cursorCol || row != cursorRow)
              && (col != ownPrisonCol || row != ownPrisonRow)
              && (col != enemyPrisonCol || row != enemyPrisonRow)) {
            dirtyCells[col][row] = false;
          }
        }
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public static void drawPiece(Graphics g, int piece, int x, int y, int pose, int frame,
                               boolean firstFrame) {
    if (piece >= 0 && piece <= 19) {
      g.setClip(x, y, Math.min(18, screenWidth - x), pieceClipHeight);
      int offsetX = 0;
      int offsetY = 0;
      if (frame == 3) {
        frame = 1;
      }

      // during teleport and exchange every piece uses a fixed pose
      if (screenState == 2 || screenState == 4) {
        pose = 2;
        if (piece < 8) {
          pose = 5;
        }
        frame = 1;
      }

      switch (pose) {
        case 1:
          offsetX = frame * 18;
          offsetY = 18;
          break;
        case 2:
          offsetX = 36 - frame * 18;
          offsetY = 0;
          break;
        case 5:
          offsetX = frame * 18;
          offsetY = 0;
          break;
        case 6:
          offsetX = frame * 18;
          offsetY = 36;
          break;
        case 9:
          if (firstFrame) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x - 5, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = 5 + frame * 27;
          offsetY = 80;
          break;
        case 10:
          if (firstFrame) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x - 9, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = 36 - frame * 27;
          offsetY = 58;
          break;
        case 13:
          if (firstFrame) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = frame * 27;
          offsetY = 58;
          break;
        case 14:
          if (firstFrame) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x - 5, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = 5 + frame * 27;
          offsetY = 102;
          break;
        default:
          break;
      }

      switch (piece) {
        case 9:
          g.drawImage(boardSheet, x - (90 + frame * 18), y - 36, 20);
          break;
        case 19:
          g.drawImage(boardSheet, x - 162, y - frame * 18, 20);
          break;
        default: {
          Sprite sprite;
          if (piece >= 10) {
            sprite = darkSprites[piece - 10];
          }
          else {
            sprite = lightSprites[piece];
          }

          // left-facing poses use the mirrored sprite
          if (pose != 2 && pose != 10) {
            if ( (pose == 5 || pose == 13) && spriteMirrored[piece]) {
              sprite.setTransform(0);
              spriteMirrored[piece] = false;
            }
          }
          else if (!spriteMirrored[piece]) {
            sprite.setTransform(2);
            spriteMirrored[piece] = true;
          }

          g.clipRect(7, 7, 162, 162);
          sprite.setPosition(x - offsetX, y - offsetY);
          sprite.paint(g);
          break;
        }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private static synchronized void drawAttackEffect(Graphics g, int attacker, int x, int y,
                                                    boolean useSecondDir) {
    if (attacker != 5 && attacker != 13) {
      g.setClip(Math.max(x, 7), Math.max(y, 7), Math.min(18, boardWidth - x),
                Math.min(18, boardHeight - y));
      int srcX = 18;
      int srcY = 120;
      Image image;
      if (attacker >= 10) {
        image = darkEffects[attacker - 10];
      }
      else {
        image = lightEffects[attacker];
      }

      switch (attacker) {
        case 0:
        case 3:
        case 11:
        case 14: {
          int dirX;
          int dirY;
          if (useSecondDir) {
            dirX = secondDirX;
            dirY = secondDirY;
          }
          else {
            dirX = attackDirX;
            dirY = attackDirY;
          }

          int frameX;
          int frameY;
          if (dirX > 0) {
            frameX = 5;
            frameY = 129;
          }
          else if (dirX < 0) {
            frameX = 5;
            frameY = 120;
            g.setClip(Math.max(x, 7), Math.max(y, 7), Math.min(20, boardWidth - x),
                      Math.min(9, boardHeight - y));
          }
          else if (dirY > 0) {
            frameX = 25;
            frameY = 120;
          }
          else {
            frameX = 39;
            frameY = 120;
          }
          g.drawImage(image, x - frameX, y - frameY, 20);
          break;
        }
        case 4:
        case 10: {
          // area attack: draw the effect on every square within the radius
          int radius;
          if (attacker == 4) {
            radius = 32;
          }
          else {
            radius = 24;
          }

          for (int cellX = x - 90; cellX < x + 90; cellX += 18) {
            for (int cellY = y - 90; cellY < y + 90; cellY += 18) {
              int distX;
              if (x > cellX) {
                distX = x - cellX;
              }
              else {
                distX = cellX - x;
              }
              int distY;
              if (y > cellY) {
                distY = y - cellY;
              }
              else {
                distY = cellY - y;
              }
              if (distX + distY < radius) {
                g.setClip(Math.max(cellX, 7), Math.max(cellY, 7), Math.min(18, boardWidth - cellX),
                          Math.min(18, boardHeight - cellY));
                g.drawImage(image, cellX - srcX, cellY - srcY, 20);
              }
            }
          }
          break;
        }
        default:
          g.drawImage(image, x - srcX, y - srcY, 20);
          break;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private static void redrawBoard(Graphics g) {
    // mark the squares around the moving cursor for redrawing
    if (cursorCol * 18 != cursorPos[0] || cursorRow * 18 != cursorPos[1]) {
      int col = toColumn(7 + cursorPos[0]);
      int row = toRow(7 + cursorPos[1]);
      for (int markCol = Math.max(0, col - 1); markCol < Math.min(9, col + 2); markCol++) {
        for (int markRow = Math.max(0, row - 1); markRow < Math.min(9, row + 2); markRow++) {
          dirtyCells[markCol][markRow] = true;
        }
      }
    }

    for (int col = 0; col < 9; col++) {
      for (int row = 0; row < 9; row++) {
        if (dirtyCells[col][row]) {
          drawTile(g, boardTiles[col][row], 7 + col * 18, 7 + row * 18);
          if (boardPieces[col][row] == 20) {
            dirtyCells[col][row] = false;
          }
        }
      }
    }

    drawPowerPoints(g);
  }

  private static void drawPowerPoints(Graphics g) {
    int frame = animFrame;
    if (animFrame == 3) {
      frame = 1;
    }
    int srcX = 162;
    int srcY = frame * 18;
    for (int i = 0; i < listedBoardPieces.length; i++) {
      int x = 7 + listedBoardPieces[i] * 18;
      int y = 7 + listedCastleCol[i] * 18;
      g.setClip(x, y, 18, 18);
      g.drawImage(boardSheet, x - srcX, y - srcY, 20);
      if (boardPieces[listedBoardPieces[i]][listedCastleCol[i]] != 20) {
        dirtyCells[listedBoardPieces[i]][listedCastleCol[i]] = true;
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void drawPowerPoint(Graphics g, int index) {
    int frame = animFrame;
    if (animFrame == 3) {
      frame = 1;
    }
    int srcX = 162;
    int srcY = frame * 18;
    int x = 7 + listedBoardPieces[index] * 18;
    int y = 7 + listedCastleCol[index] * 18;
    g.setClip(x, y, 18, pieceClipHeight);
    g.drawImage(boardSheet, x - srcX, y - srcY, 20);
    g.setClip(0, 0, screenWidth, screenHeight);
  }
}
