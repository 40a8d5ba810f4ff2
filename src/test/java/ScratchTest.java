import org.junit.Test;
import java.util.*;
public class ScratchTest
{
	@Test
	public void watch() throws Exception
	{
		Phone.start(); Phone.mainMenu(); Phone.newGame();
		// clear the dark fliers except one Dragon, imprisoned, on a light square
		for (int c=0;c<9;c++) for (int r=0;r<9;r++) { int p=BattleCanvas.boardPieces[c][r]; if (p==10||p==12||p==16||p==15||p==11) Phone.put(c,r,20);} 
		Phone.put(6,6,12); BattleCanvas.boardState[6][6]=7;
		java.lang.reflect.Field f1=BattleCanvas.class.getDeclaredField("casterCol2"); f1.setAccessible(true); f1.setInt(null,6);
		java.lang.reflect.Field f2=BattleCanvas.class.getDeclaredField("casterRow2"); f2.setAccessible(true); f2.setInt(null,6);
		BattleCanvas.alertFlagsAlt[0]=20; BattleCanvas.alertFlagsAlt[3]=20; BattleCanvas.alertFlagsAlt[6]=20; BattleCanvas.alertFlagsAlt[5]=20; BattleCanvas.alertFlagsAlt[1]=20;
		Phone.put(2,4,20); Phone.put(3,4,20);
		Phone.move(0,4,2,4); // wizard off the power point
		Phone.waitUntil("moved", () -> !BattleCanvas.canMove);
		Phone.waitUntil("back", () -> BattleCanvas.canMove && BattleCanvas.screenState==20 && !BattleCanvas.actionDone && !BattleCanvas.battleActive || BattleCanvas.battleActive);
		System.out.println("dragon at 6,6: "+BattleCanvas.boardPieces[6][6]+" slots="+Arrays.toString(BattleCanvas.alertFlagsAlt)+" battle="+BattleCanvas.battleActive+" wizard sq="+BattleCanvas.boardPieces[2][4]);
		Phone.pause(3000);
		System.out.println("dragon at 6,6: "+BattleCanvas.boardPieces[6][6]+" slots="+Arrays.toString(BattleCanvas.alertFlagsAlt)+" battle="+BattleCanvas.battleActive+" wizard sq="+BattleCanvas.boardPieces[2][4]);
	}
}
