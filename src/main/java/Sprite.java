/**
 * Game object record with a next link; the constructor stores type in posY and x in posX, and
 * zeroes its counters.
 */
public class Sprite
{
    int lifetime, posY, level, posX, timer, age, score;
    Sprite next;
    int width, height;
    int health, damage;
    boolean alive = false;
    int frame, kind;

    public Sprite(int type, int x)
    {
        this.timer      = age = score = 0;
        this.health     = damage = level = 0; this.posX = x;
        this.posY       = type;
    }
}
