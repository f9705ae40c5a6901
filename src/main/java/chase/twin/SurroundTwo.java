/*
 * Same behavior as SurroundOne, under a second robot class name.
 */
package chase.twin;

public class SurroundTwo extends SurroundOne {
}
