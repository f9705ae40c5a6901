/*
 * Runs one real Robocode battle before any test, recording each turn's ducks alive and the two
 * team robots' positions into shared static lists, then checks those records against expected
 * standing points. Other tests drive a SurroundOne alone through a proxy peer that records each
 * call, feeding it scan events and reading back the move and turn it asked for.
 */
package chase.twin;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.ScannedRobotEvent;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.robotinterfaces.peer.IBasicRobotPeer;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

/**
 * Runs the team in the real Robocode engine against two sample.SittingDucks, the leader at
 * (300,300), the other at (500,300), in the home the build lays out.
 */
public class SurroundTest {
	/** Per turn: ducks alive, then SurroundOne's x, y and energy, then SurroundTwo's x and y. */
	private static final List<double[]> turns = new ArrayList<double[]>();
	/**
	 * Sorted by the engine, so index 0 is the winner; filled by onBattleCompleted.
	 */
	private static BattleResults[] results;

	@BeforeClass
	public static void battle() {
		RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				double[] turn = new double[6];
				// A fresh array per turn keeps ducks at zero when none is alive.
				for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
					if (robot.getName().startsWith("sample.SittingDuck") && robot.getState() != RobotState.DEAD)
						turn[0]++;
					else if (robot.getName().startsWith("chase.twin.SurroundOne")) {
						turn[1] = robot.getX();
						turn[2] = robot.getY();
						turn[3] = robot.getEnergy();
					} else if (robot.getName().startsWith("chase.twin.SurroundTwo")) {
						turn[4] = robot.getX();
						turn[5] = robot.getY();
					}
				}
				turns.add(turn);
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				results = e.getSortedResults();
			}
		});
		// Setups are applied to the returned specifications in the same order.
		RobotSpecification[] robots = engine.getLocalRepository("chase.twin.SurroundTeam*,duck.SittingDucks*");
		RobotSetup[] setups = { new RobotSetup(400.0, 100.0, 0.0), new RobotSetup(450.0, 100.0, 0.0),
				new RobotSetup(300.0, 300.0, 0.0), new RobotSetup(500.0, 300.0, 0.0) };
		// One 800×600 round with gun cooling 0.1; passing true blocks until the battle ends, so
		// turns and results are filled before any test runs.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), 1, 450, 0.1, 100, false, robots, setups), true);
		engine.close();
	}

	/** Whether, at some turn with this many ducks alive, SurroundOne and SurroundTwo stood at these points. */
	private static boolean stood(int ducks, double x1, double y1, double x2, double y2) {
		// Any single turn is enough, and each robot must be within 5 pixels of its point.
		for (double[] turn : turns)
			if (turn[0] == ducks && Point2D.distance(turn[1], turn[2], x1, y1) < 5.0 && Point2D.distance(turn[4], turn[5], x2, y2) < 5.0)
				return true;
		return false;
	}

	@Test
	public void leaderStandsBeyondTheEnemyLeaderAndTheOtherBeyondTheOtherEnemy() {
		// A team leader starts with 200 energy, so this checks SurroundOne is the leader.
		assertEquals(200.0, turns.get(0)[3], 0.0);
		assertTrue(stood(2, 200.0, 300.0, 600.0, 300.0));
	}

	/** A SurroundOne past run()'s set-up, on a peer at (0,0) facing north that answers zero and sees no teammate; calls keeps each call's last argument. */
	private static SurroundOne setUp(final Map<String, Object> calls) {
		SurroundOne robot = new SurroundOne();
		robot.setPeer((IBasicRobotPeer) Proxy.newProxyInstance(SurroundTest.class.getClassLoader(), new Class<?>[] { ITeamRobotPeer.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Throwing here ends run() at its first radar turn, so only the calls made
						// before it reach the map.
						if (method.getName().equals("turnRadar"))
							throw new IllegalStateException("set up");
						calls.put(method.getName(), args == null ? null : args[0]);
						Class<?> type = method.getReturnType();
						// Zero and false answers put the robot at (0,0) heading north; object and
						// array returns are null.
						return type == double.class ? (Object) 0.0 : type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null;
					}
				}));
		try {
			robot.run();
		} catch (IllegalStateException e) {
		}
		return robot;
	}

	@Test
	public void withNoEnemyLeaderTheLeaderStillStandsBeyondOneEnemy() {
		Map<String, Object> calls = new HashMap<String, Object>();
		SurroundOne robot = setUp(calls);
		// The static flag is shared by all instances, so each test sets it after setUp and never
		// relies on test order.
		SurroundOne.isLeader = true;
		// Energy 100, not a leader's 200; bearing 0 at distance 200 from (0,0) facing north places
		// this enemy at (0,200).
		robot.onScannedRobot(new ScannedRobotEvent("a", 100.0, 0.0, 200.0, 0.0, 0.0, false));
		// Bearing π puts this one at (0,-200).
		robot.onScannedRobot(new ScannedRobotEvent("b", 100.0, Math.PI, 200.0, 0.0, 0.0, false));
		assertEquals(300.0, Math.abs((Double) calls.get("setMove")), 1e-9);
	}

	@Test
	public void turnsStraightToATargetOffItsHeading() {
		Map<String, Object> calls = new HashMap<String, Object>();
		SurroundOne robot = setUp(calls);
		SurroundOne.isLeader = false;
		robot.onScannedRobot(new ScannedRobotEvent("a", 100.0, 0.0, 200.0, 0.0, 0.0, false));
		// With heading 0, the turn equals the absolute bearing atan2(dx, dy) in Robocode's
		// clockwise-from-north angles, so the target lies 700 east and 400 north of (0,0).
		assertEquals(Math.atan2(700.0, 400.0), (Double) calls.get("setTurnBody"), 1e-9);
	}

	@Test
	public void withOneEnemyLeftTheLeaderWaitsNorthOfItAndTheOtherSouth() {
		assertTrue(stood(1, 300.0, 400.0, 300.0, 200.0));
	}

	@Test
	public void withNoEnemyLeftTheyPark() {
		assertTrue(stood(0, 100.0, 400.0, 700.0, 400.0));
	}

	@Test
	public void theTeamWins() {
		assertTrue(results[0].getTeamLeaderName().startsWith("chase.twin.SurroundTeam"));
	}

	@Test
	public void paintsARedDotAtTheEnemiesCentreOnceItIsKnown() {
		// No peer is needed because onPaint only draws on the given graphics.
		SurroundOne robot = new SurroundOne();
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		robot.onPaint(image.createGraphics());
		// A new image is all black, so nothing is drawn while center is unset.
		assertEquals(0, image.getRGB(50, 40) & 0xFFFFFF);
		robot.center = new Point2D.Double(50.0, 40.0);
		robot.onPaint(image.createGraphics());
		assertEquals(Color.RED.getRGB(), image.getRGB(50, 40));
	}
}
