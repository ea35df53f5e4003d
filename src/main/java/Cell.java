/**
 * A map cell: a box, monster, door, portal or lift on the map, and a node of a path search.
 */
class Cell {
  int row, col;
  int x, y;
  int frame, anim, transform;
  int dx, dy, moved, step;
  int enterDir, leaveDir;
  boolean active;
  Cell parent;

  /**
   * Every other field starts at zero, false or null.
   */
  Cell(int row, int col) {
    this.row = row;
    this.col = col;
  }
}
