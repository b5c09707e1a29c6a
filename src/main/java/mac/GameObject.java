/*
 * A plain record of game-entity fields with no behaviour of its own. Every field is
 * package-private and starts at Java's default (zero, false or null), except jumping, which starts
 * true, and children, which gets an array of SLOT_COUNT empty slots. Objects can link into a tree
 * through parent and children.
 */
package mac;

class GameObject {
    boolean visible;
    boolean unlocked;
    /**
     * Each instance allocates 18 null slots up front, and storing at index 18 or beyond throws
     * ArrayIndexOutOfBoundsException.
     */
    GameObject[] children = new GameObject[SLOT_COUNT];
    boolean enabled;
    boolean active;
    boolean hidden;
    int total;
    int zone;
    short index;
    GameObject parent;
    short frameHeight;
    short posX;
    short posY;
    short speedX,speedY;
    short deltaX;
    short timer;
    short bitmap;
    byte tryState;
    short state;
    short power;
    short width;
    short height;
    short radius;
    short offsetY;
    boolean blocked;
    short doorY;
    short baseX;
    short longX;
    short count;
    short speed;
    byte quality;
    byte variant;
    int level;
    int usage;
    int lives;
    int score;
    short energy;
    int maxHp;
    short centerX;
    byte kind;
    byte charState;
    int keyCount;
    short stateTimer;
    short cooldown;
    short distance;
    short fireRate;
    short itemIndex;
    short cycleLength;
    short frameWidth;
    boolean byteFlag;
    short beamState;
    short centerY;
    byte mode;
    short gridX;
    short gotoX;
    boolean newFlag;
    short[] caseCodes;
    boolean explosionDone;
    boolean jumping=true;
    short jumpSpeed;
    byte flipMode;
    short frameX;
    short frameY;
    int health;

    static final int SLOT_COUNT = 18;
}
