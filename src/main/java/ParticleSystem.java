/*
 * Simulates pooled particles for one of two effects chosen by type: type 1 keeps particles
 * drifting at random with a flickering fade frame, and type 2 drops particles on three parallax
 * layers. Other types build frames, but update spawns nothing for them. Particles move between a
 * pool filled at construction and two live lists, active and alternate. The caller starts the
 * system, sets its bounds, then calls update each tick, scroll when the view pans and paint to
 * draw. Update and scroll do nothing before start and after stop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ParticleSystem {
  Vector active;
  Vector alternate;
  Vector pool;
  int type;
  int frameDelay;
  public int frameIndex;
  int speed;
  int width, height;
  int spacing;
  /**
   * Horizontal offsets of the front, middle and back layers. Scroll moves baseX by the full pan,
   * midX by about two thirds and lowX by half, and type 2 paint adds the layer's offset to each
   * particle's stored x.
   */
  int baseX, midX, lowX, spawnX, spawnY, offsetX, offsetY;
  int layer;
  int mode;
  boolean running;
  /**
   * When true, paint draws only the alternate list, otherwise only the active list; start resets
   * it to false.
   */
  boolean inverted;
  int anchor;
  Image[] frontFrames;
  Image[] middleFrames;
  Image[] backFrames;

  /**
   * Type 1 uses only frontImage and builds four fade frames, type 2 builds one tinted frame from
   * each of the three images, and any other type builds four tinted frames for each non-null
   * image. All count particles start in the pool.
   */
  public ParticleSystem(int type, int count, int spawnX, int spacing, Image frontImage, Image middleImage, Image backImage, int color, int layer, int mode, int anchor) {
    this.type = type;
    if(this.type == 1){
      this.frontFrames = new Image[]{
      GameUtil.fadeImage(frontImage, color, 90, 0), GameUtil.fadeImage(frontImage, color, 60, 0), GameUtil.fadeImage(frontImage, color, 30, 0),GameUtil.fadeImage(frontImage, color, 0, 0)
      };
    } else if ( this.type == 2){
      this.frontFrames  = new Image[]{ GameUtil.tintImage(frontImage, color, 0, 0) };
      this.middleFrames = new Image[]{ GameUtil.tintImage(middleImage, color, 0, 0) };
      this.backFrames   = new Image[]{ GameUtil.tintImage(backImage, color, 0, 0) };
    } else {
      if (frontImage != null) {
        this.frontFrames  = new Image[]{ GameUtil.tintImage(frontImage, color, 160, 0),GameUtil.tintImage(frontImage, color, 60, 0), GameUtil.tintImage(frontImage, color, 30, 0),GameUtil.tintImage(frontImage, color, 0, 0) };
      }
      if (middleImage != null) {
        this.middleFrames = new Image[]{ GameUtil.tintImage(middleImage, color, 160, 0),GameUtil.tintImage(middleImage, color, 60, 0), GameUtil.tintImage(middleImage, color, 30, 0),GameUtil.tintImage(middleImage, color, 0, 0) };
      }
      if (backImage != null) {
        this.backFrames = new Image[]{ GameUtil.tintImage(backImage, color, 160, 0),GameUtil.tintImage(backImage, color, 60, 0), GameUtil.tintImage(backImage, color, 30, 0),GameUtil.tintImage(backImage, color, 0, 0) };
      }
    }
    this.anchor = anchor;
    this.running = false;
    this.spawnX = spawnX;
    this.spacing = spacing;
    this.layer = layer;
    this.mode = mode;
    this.active    = new Vector();
    this.alternate = new Vector();
    this.pool      = new Vector();
    for(int i = 0; i < count; ++i) {
      ParticleSystem.Particle particle = new ParticleSystem.Particle();
      this.pool.addElement(particle);
    }
  }

  /**
   * frameDelay must be above zero because paint divides each frame by it; with 1, frames 0 to 3
   * map straight onto the four images. baseX is reset here, so setBounds must follow start for its
   * baseX to hold.
   */
  public void start(int frameDelay) {
    this.frameDelay = frameDelay;
    this.running = true;
    this.inverted = false;
    baseX = 0;
  }

  public void setBounds(int baseX, int spawnY, int width, int height) {
    this.baseX = baseX;
    this.spawnY = spawnY;
    this.width   = width;
    this.height = height;
  }

  public void update() {
    if(!this.running) {
      return;
    }
    ParticleSystem.Particle particle;
    int roll;
    int minVel;
    int maxVel;
    if(this.type == 1) {
      // drains the whole pool
      while(this.pool.size() > 0) {
        minVel = -2;
        maxVel = 2;
        particle = (ParticleSystem.Particle)this.pool.firstElement();
        // Storing x minus baseX means the painted x, posX plus baseX, falls within the visible
        // width at spawn time, whatever the current scroll.
        particle.posX = GameUtil.random(0, this.width) - this.baseX;
        particle.posY = GameUtil.random(this.height, this.height+this.height);
        particle.velX = GameUtil.random(minVel, maxVel);
        particle.velY = GameUtil.random(minVel, maxVel);
        particle.layer = 1;
        particle.frame = 0;
        this.active.addElement(particle);
        this.pool.removeElementAt(0);
      }
    } else if( this.type == 2) {
      // A tick spawns only when this roll is 0, and then at most two particles, fewer if the pool
      // runs dry.
      if(GameUtil.random(0, 5) == 0) {
        for(int j = 0; j < 2; ++j) {
          if(this.pool.size() > 0) {
            particle = (ParticleSystem.Particle)this.pool.firstElement();
            particle.posY = GameUtil.random(this.spawnY - 20, this.spawnY);
            roll = GameUtil.random(0, 10);
            // Rolls below 4 go to the front layer in the alternate list and fall fastest; 4 to 7
            // go to the middle layer and 8 or 9 to the back, both in active, each placed relative
            // to its own layer offset.
            if(roll < 4) {
              particle.layer = 1; particle.velY = 4; particle.posX = GameUtil.random(0, this.width) - this.baseX; this.alternate.addElement(particle); this.pool.removeElementAt(0);
            } else if(roll < 8) {
              particle.layer = 2; particle.velY = 2; particle.posX = GameUtil.random(0, this.width) - this.midX;  this.active.addElement(particle); this.pool.removeElementAt(0);
            } else if(roll < 10) {
              particle.layer = 3; particle.velY = 1; particle.posX = GameUtil.random(0, this.width) - this.lowX;  this.active.addElement(particle); this.pool.removeElementAt(0);
            }
            particle.velX = 0;
            particle.frame = 0;
          }
        }
      }
    }

    int i;
    // A particle whose advance returns false goes back to the pool; i is stepped back after
    // removal so the element shifted into slot i is not skipped.
    for(i = 0; i < this.active.size(); ++i) {
      ParticleSystem.Particle current = (ParticleSystem.Particle)this.active.elementAt(i);
      if(!current.advance()) {
        this.pool.addElement(current);
        this.active.removeElementAt(i);
        --i;
      }
    }

    for(i = 0; i < this.alternate.size(); ++i) {
      ParticleSystem.Particle current = (ParticleSystem.Particle)this.alternate.elementAt(i);
      if(!current.advance()) {
        this.pool.addElement(current);
        this.alternate.removeElementAt(i);
        --i;
      }
    }

  }

  public void stop() {
    this.running = false;
  }

  public void release() {
    frontFrames = null;
    middleFrames = null;
    backFrames = null;
    GameUtil.clearVector(active);
    GameUtil.clearVector(alternate);
    GameUtil.clearVector(pool);
  }

  public void paint(Graphics g) {
    int i;
    if(this.inverted) {
      for(i = 0; i < this.alternate.size(); ++i) {
        ((ParticleSystem.Particle)this.alternate.elementAt(i)).paint(g);
      }
    } else {
      for(i = 0; i < this.active.size(); ++i) {
        ((ParticleSystem.Particle)this.active.elementAt(i)).paint(g);
      }
    }

  }

  public void scroll(int delta) {
    if(this.running) {
      if(delta < 0) {
        // The middle layer moves two thirds of delta, rounded away from zero: delta 4 gives
        // (8+1)/3 = 3 and delta -4 gives (-8-1)/3 = -3, while lowX gets 2 or -2 and baseX the full
        // 4.
        this.midX += (delta * 2 - 1) / 3;
      } else {
        this.midX += (delta * 2 + 1) / 3;
      }
      this.baseX = this.baseX + delta;
      this.lowX = this.lowX + delta / 2;
      // New particles appear in the strip the pan has just revealed, from 0 to delta when delta is
      // positive, else the last -delta pixels before width. They fall at 6, 4 and 2, faster than
      // those spawned in update.
      if(this.type == 2) {
        if(GameUtil.random(0, 5) == 0) {
          for(int n = 0; n < 2; ++n) {
            if(this.pool.size() > 0) {
              ParticleSystem.Particle particle = (ParticleSystem.Particle)this.pool.firstElement();
              particle.posY = GameUtil.random(20, this.height);
              int roll = GameUtil.random(0, 10);
              if(roll < 4) {
                particle.layer = 1; particle.velY = 6; if(delta > 0) { particle.posX = GameUtil.random(0, delta) - this.baseX; } else { particle.posX = GameUtil.random(this.width + delta, this.width) - this.baseX; } this.alternate.addElement(particle); this.pool.removeElementAt(0);
              } else if(roll < 8) {
                particle.layer = 2; particle.velY = 4; if(delta > 0) { particle.posX = GameUtil.random(0, delta) - this.midX; } else { particle.posX = GameUtil.random(this.width + delta, this.width) - this.midX; } this.active.addElement(particle); this.pool.removeElementAt(0);
              } else if(roll < 10) {
                particle.layer = 3; particle.velY = 2; if(delta > 0) { particle.posX = GameUtil.random(0, delta) - this.lowX; } else { particle.posX = GameUtil.random(this.width + delta, this.width) - this.lowX; } this.active.addElement(particle); this.pool.removeElementAt(0);
              }
              particle.velX = 0;
              particle.frame = 0;
            }
          }
        }
      }
    }
  }

  public void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  public void move(int dx, int dy) {
    this.offsetX += dx;
    this.offsetY += dy;
  }

  class Particle {
    int posX;
    int posY;
    int frame;
    int velX;
    int velY;
    int layer;

    public Particle() {
    }

    /**
     * Returns false when the particle should be recycled: a type 1 particle outside the padded
     * area, or a type 2 particle below height. Otherwise it moves one step.
     */
    public boolean advance() {
      int roll;
      if(ParticleSystem.this.type == 1) {
        // The 20-pixel margin lets a type 1 particle drift just past either side before it is
        // dropped; y must stay within 0 to 200.
        if(this.posX + ParticleSystem.this.baseX < -20 || this.posX + ParticleSystem.this.baseX > ParticleSystem.this.width + 20 || this.posY < 0 || this.posY > 200) {
          return false;
        }
        // Roll 0 steps the fade frame back and 1 steps it forward, both kept within 0 to 3 to
        // match the four frames. Roll 2 picks a new velocity, and any other roll leaves the
        // particle as it is.
        roll = GameUtil.random(0, 4);
        if(roll == 0) {
          --this.frame;
          if(this.frame < 0) {
            ++this.frame;
          }
        } else if(roll == 1) {
          ++this.frame;
          if(this.frame > 3) {
            --this.frame;
          }
        } else if(roll == 2) {
          this.velX = GameUtil.random(-3, 3);
          this.velY = GameUtil.random(-3, 3);
        }
      } else if(ParticleSystem.this.type == 2 && this.posY > ParticleSystem.this.height) {
        return false;
      }
      this.posX += this.velX;
      this.posY += this.velY;
      return true;
    }

    /**
     * A negative frame is never drawn. Type 2 draws each layer at its own offset, which gives the
     * parallax; its frame stays 0, indexing the single tinted image.
     */
    public void paint(Graphics g) {
      if(this.frame >= 0) {
        if(ParticleSystem.this.type == 2) {
          if(this.layer == 3) {
            g.drawImage(ParticleSystem.this.backFrames[this.frame / ParticleSystem.this.frameDelay], this.posX + ParticleSystem.this.lowX, this.posY, ParticleSystem.this.anchor);
          } else if(this.layer == 2) {
            g.drawImage(ParticleSystem.this.middleFrames[this.frame / ParticleSystem.this.frameDelay] , this.posX + ParticleSystem.this.midX, this.posY, ParticleSystem.this.anchor);
          } else if(this.layer == 1) {
            g.drawImage(ParticleSystem.this.frontFrames[this.frame / ParticleSystem.this.frameDelay], this.posX + ParticleSystem.this.baseX, this.posY, ParticleSystem.this.anchor);
          }
        } else {
          // Other types draw every layer at baseX, so their layers do not parallax.
          if(this.layer == 3) {
            g.drawImage(ParticleSystem.this.backFrames[this.frame / ParticleSystem.this.frameDelay], this.posX + ParticleSystem.this.baseX , this.posY, ParticleSystem.this.anchor);
          } else if(this.layer == 2) {
            g.drawImage(ParticleSystem.this.middleFrames[this.frame / ParticleSystem.this.frameDelay], this.posX + ParticleSystem.this.baseX , this.posY, ParticleSystem.this.anchor);
          } else if(this.layer == 1) {
            g.drawImage(ParticleSystem.this.frontFrames[this.frame / ParticleSystem.this.frameDelay], this.posX + ParticleSystem.this.baseX, this.posY, ParticleSystem.this.anchor);
          }
        }
      }

    }
  }
}
