/*
 * Positions a team robot around opposing robots and fires at them from close range. Each scan
 * stores the scanned non-teammate's position and motion in a map keyed by name, then picks a goal
 * point and, when near, a leading gun angle. With two enemies it stands 100 units beyond its
 * assigned one, on the line from their midpoint. With one left after tick 50 it sits 100 units
 * above or below it. Otherwise it heads to a fixed side point. The isLeader flag decides which
 * enemy and side it takes.
 */
package chase.twin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class SurroundOne extends TeamRobot {
	/**
	 * Its point coordinates hold the enemy's estimated field position, projected from this robot's
	 * location, the absolute bearing and the distance.
	 */
	private class EnemyInfo extends Point2D.Double {
		String name;
		long lastScanTime;
		double angle;
		double heading;
		double velocity;
		double distance;
		boolean isLeader;
		boolean isSet;
	}
	
	/**
	 * Cleared when run starts; onRobotDeath drops entries, so the map's size picks the strategy in
	 * onScannedRobot.
	 */
	private static Map<String, EnemyInfo> enemies;
	private static Point2D.Double myLocation;
	public static boolean isLeader = false;
	/**
	 * Midpoint of the two tracked enemies, drawn by onPaint; it stays null until both have been
	 * scanned.
	 */
	Point2D.Double center = null;
	
	public void run() {
		enemies = new HashMap<String, EnemyInfo>();
		
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		
		// A robot that starts with more than 101 energy takes the leader role and the leader side.
		if (getEnergy() > 101.0)
			isLeader = true;
		
		while (true)
			turnRadarRightRadians(Double.POSITIVE_INFINITY);
	}
	
	public void onScannedRobot(ScannedRobotEvent e) {
		String eName;
		double eAbsoluteBearing = getHeadingRadians() + e.getBearingRadians();
		double eDistance = e.getDistance();
		
		// Refreshed before any use, because setGoto and project read myLocation.
		myLocation = new Point2D.Double(getX(), getY());
		
		/* Store scanned non-teammates in the enemies list */
		if (!isTeammate(eName = e.getName())) {
			EnemyInfo eInfo = enemies.get(eName);
			
			if (eInfo == null)
				eInfo = new EnemyInfo();
			
			eInfo.setLocation(project(myLocation, eAbsoluteBearing, eDistance));
			eInfo.name = eName;
			eInfo.lastScanTime = e.getTime();
			eInfo.angle = eAbsoluteBearing;
			eInfo.distance = e.getDistance();
			eInfo.heading = e.getHeadingRadians();
			eInfo.velocity = e.getVelocity();
			
			// Once set, the flag is never cleared.
			if (e.getEnergy() > 150.0)
				eInfo.isLeader = true;
			
			eInfo.isSet = true;
			
			enemies.put(eName, eInfo);
		}
		
		double centerX = 0.0;
		double centerY = 0.0;
		
		if (enemies.size() == 2) {
			EnemyInfo Leader = null;
			EnemyInfo Slave = null;
			double eRadarAngle = eAbsoluteBearing;
			long oldestScan = Long.MAX_VALUE;
			
			for (Iterator<EnemyInfo> it = enemies.values().iterator(); it.hasNext();) {
				EnemyInfo tmpInfo = it.next();
				
				centerX += tmpInfo.x;
				centerY += tmpInfo.y;
				
				// Without leader flags, the first enemy iterated becomes Slave and the second
				// becomes Leader.
				if (tmpInfo.isLeader || Slave != null)
					Leader = tmpInfo;
				else
					Slave = tmpInfo;
				
				if (tmpInfo.lastScanTime < oldestScan) {
					eRadarAngle = absoluteAngle(myLocation, tmpInfo);
					oldestScan = tmpInfo.lastScanTime;
				}
			}
			
			// The radar aims at the enemy seen longest ago, and the turn is doubled to overshoot.
			// A target 0.3 rad to the right turns the radar 0.6 rad.
			setTurnRadarRightRadians(Utils.normalRelativeAngle(eRadarAngle - getRadarHeadingRadians()) * 2.0);
			
			center = new Point2D.Double(centerX / 2.0, centerY / 2.0);
			
			if (isLeader) {
				// The goal is 100 units past the enemy, away from the midpoint. With the center at
				// (400,300) and the enemy at (400,500), the goal is (400,600).
				double myDistance = Leader.distance(center) + 100.0;
				double myAngle = absoluteAngle(center, Leader);
				Point2D.Double wantToBe = project(center, myAngle, myDistance);
				
				setGoto(wantToBe.x, wantToBe.y);
				
				if (Leader.distance < 150.0) {
					// The gun leads by the target's lateral velocity divided by 13.
					setTurnGunRightRadians(Utils.normalRelativeAngle(Leader.angle - getGunHeadingRadians() +
							Leader.velocity * Math.sin(Leader.heading - Leader.angle) / 13.0));
					setFire(3.0);
				}
			} else {
				double myDistance = Slave.distance(center) + 100.0;
				double myAngle = absoluteAngle(center, Slave);
				Point2D.Double wantToBe = project(center, myAngle, myDistance);
				
				setGoto(wantToBe.x, wantToBe.y);
				
				if (Slave.distance < 150.0) {
					setTurnGunRightRadians(Utils.normalRelativeAngle(Slave.angle - getGunHeadingRadians() +
							Slave.velocity * Math.sin(Slave.heading - Slave.angle) / 13.0));
					setFire(3.0);
				}
			}
		} else if (enemies.size() == 1 && getTime() > 50) {
			// Reverses the radar's remaining turn, so the sweep swings back over the scanned
			// robot.
			setTurnRadarLeftRadians(getRadarTurnRemainingRadians());
			
			EnemyInfo tmpInfo = (EnemyInfo) enemies.values().toArray()[0];
			// Angle 0 points toward +y, so the leader goes above the enemy and the other robot
			// goes below.
			double myAngle = isLeader ? 0.0 : Math.PI;
			Point2D.Double wantToBe = project(tmpInfo, myAngle, 100.0);
			
			setGoto(wantToBe.x, wantToBe.y);
			
			if (tmpInfo.distance < 150.0) {
				setTurnGunRightRadians(Utils.normalRelativeAngle(tmpInfo.angle - getGunHeadingRadians() +
						tmpInfo.velocity * Math.sin(tmpInfo.heading - tmpInfo.angle) / 13.0));
				setFire(3.0);
			}
		} else {
			setTurnRadarLeftRadians(getRadarTurnRemainingRadians());
			
			if (isLeader)
				setGoto(100.0, 400.0);
			else
				setGoto(700.0, 400.0);
		}
	}
	
	private void setGoto(double x, double y) {
		double goAngle = Utils.normalRelativeAngle(Math.atan2(x - myLocation.x, y - myLocation.y) - getHeadingRadians());
		// atan(tan) folds the turn into (-π/2, π/2). For a goal straight behind, the turn is 0 and
		// cos π = -1, so the robot backs up.
		setTurnRightRadians(Math.atan(Math.tan(goAngle)));
		setAhead(Math.cos(goAngle) * Math.sqrt((myLocation.x - x) * (myLocation.x - x) + (myLocation.y - y) * (myLocation.y - y)));
	}
	
	public void onPaint(Graphics2D g) {
		g.setColor(Color.RED);
		if (center != null)
			g.fillOval((int)center.x - 3, (int)center.y - 3, 6, 6);
	}
	
	public void onRobotDeath(RobotDeathEvent e) {
		enemies.remove(e.getName());
	}
	
	/**
	 * Compass-style bearing: 0 toward +y, growing clockwise, the convention project reverses.
	 */
	public static final double absoluteAngle(Point2D source, Point2D target) {
		return Math.atan2(target.getX() - source.getX(), target.getY() - source.getY());
	}

	public static final Point2D.Double project(Point2D.Double location, double angle, double distance) {
		return new Point2D.Double(location.x + distance * Math.sin(angle), location.y + distance * Math.cos(angle));
	}	
}
