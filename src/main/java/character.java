public final class character extends GameObject
{
    static GameScreen2 screen;
    
    static byte[][][] partSources = new byte[5][][]; // tile/frame art data
    static byte[][][] partLayouts = new byte[5][][]; // frame tile layouts
    static byte[][][] animFrames = new byte[5][][]; // dimensions and sprite indexes
    
    byte frame2; // animation frame selection
    byte spriteId; // sprite image id for this object
    byte[] frameSeq; // animation frame sequence
    
    public static final byte baseSpeed = 8;

    int tileSize = 16; // tile size in pixels
    int flickerCount; // flicker animation counter
    int idleTicks = 0; // idle timer
    int effectTick; // effect animation counter
    
    byte flipFlag; // horizontal flip flag
    int partIndex;
    
    public character(GameScreen2 gameScreen)
    {
        // Only the first constructed instance sets the shared screen. Later arguments are ignored.
        if (screen == null)
            screen = gameScreen; 
    }
    
    public void loadLevel(int x, int y, int kind) // Initialize object properties for the given kind
    {
        posX = x;
        // posY is the bottom pixel row of the object. It is snapped to one pixel above the tile
        // row, so y=37 gives 37/16*16-1=31.
        posY = y / tileSize * tileSize - 1;
        this.variant = (byte)kind;
        state = activeState = 9; // initial animation state
        walkSpeed = 4;
        
        spawnX = 1;
        
        // Part tables are loaded once per kind index and then shared by every instance. kind
        // must be 0..4, the size of these static arrays, or the access throws.
        if (partSources[kind] == null)
            partSources[kind] = screen.readByteTable("r"+kind+".dat");
        if (partLayouts[kind] == null)
            partLayouts[kind] = screen.readFrameTable("f"+kind+".dat");
        if (animFrames[kind] == null)
            animFrames[kind] = screen.readByteTable("s"+kind+".dat");
        
        switch (kind) {
        case 0:
            spriteId = 19;
            bodyWidth = 20;
            bodyHeight = 42; 
            maxHitPoints = 3;
            break;
        case 1:
            spriteId = 20;
            bodyWidth = 20;
            bodyHeight = 39;
            maxHitPoints = 3;
            break;
        case 2:
            spriteId = 21;
            bodyWidth = 20;
            bodyHeight = 43;
            maxHitPoints = 3;
            break;
        case 3:
            spriteId = 22;
            bodyWidth = 18;
            bodyHeight = 44;
            maxHitPoints = 5;
            break;
        case 4:
            spriteId = 23;
            bodyWidth = 20;
            bodyHeight = 47;
            maxHitPoints = 8;
            break;
        }
        
        // The hit points start equal to maxHitPoints, so kinds 0-2 take 3 damage, kind 3 takes 5 and
        // kind 4 takes 8.
        hitPoints = maxHitPoints;
    }

    /**
     * Set animation state and reset timers.
     */
    public void setState(byte state)
    {
        // Both the timer and the idle counter restart. onUpdate copies state into activeState on the
        // next update, so a new state takes effect one tick later.
        timer = 0;
        this.state = state;
        idleTicks = 0;
    }
    
    /**
     * Apply movement by dx/dy with collision checks against the map.
     * Keeps the entity on platforms and walls, and clamps to the map bounds
     * while the game is in state 7.
     */
    public void move(int dx, int dy)
    {
        TileMap map = screen.camera; // tilemap helper for collision
        
        loadFrame(frame2); // refresh dimensions for current frame
        
        // The probe offset picks the leading edge. Moving left probes posX+dx. Moving right probes
        // the right edge, posX+dx+bodyWidth-1; with bodyWidth=20 and dx=4 that is posX+23. With dx=0 it
        // probes posX when facingLeft and posX+bodyWidth-1 otherwise.
        int step = dx + (dx<0 ? 0 : dx==0 ? (facingLeft ? 0 : bodyWidth-1) : bodyWidth-1);
        
        // check horizontal collision when moving left (dx < 0) or right (dx > 0)
        if (map.canStandAt(posX+step, posY) && map.canStandAt(posX+step, posY-bodyHeight)) {
            posX += dx;
        } else {
            if (dx<0 || dx==0 && facingLeft) {
                // On a block, the left side is snapped to the right edge of the blocking tile.
                // With posX+step=37 the tile starts at 32, so posX becomes 48.
                posX = (short)((posX+step)/tileSize*tileSize + tileSize);
            } else {
                // On a block, the right edge is snapped against the left edge of the blocking
                // tile. With posX+step=37 and bodyWidth=20, posX becomes 32-20=12.
                posX = (short)((posX+step)/tileSize*tileSize - bodyWidth);
            }
        }
        
        // check vertical collisions when falling (dy>=0) or rising (dy<0)
        if (dy>=0) {
            // Both foot corners, posX and posX+bodyWidth-1, must be free before the object drops by dy.
            if (map.isFreeAt(posX, posY+dy) &&
            	map.isFreeAt(posX+bodyWidth-1, posY+dy)) {
                posY += dy;
                if (activeState!=15 && activeState!=6)
                	setState((byte) 15);
            } else {
                // Landing while in the fall state sets hitPoints to 0 and enters state 7, so landing
                // from a fall always ends in death.
                if (activeState == 15) {
                    hitPoints = 0;
                    setState((byte)7); // kill these type when on ground
                }
                // Feet are placed one pixel above the tile row that was hit. With posY+dy=50, posY
                // becomes 48-1=47.
                posY = (short)((posY+dy)/tileSize*tileSize - 1);
            }
        } else if (dy<0) { // up collision
            // The head is at posY-bodyHeight, so the rising check probes both top corners at
            // posY+dy-bodyHeight.
            if (map.isWalkable(posX, posY+dy-bodyHeight) &&
                    map.isWalkable(posX+bodyWidth-1, posY+dy-bodyHeight)) {
                posY += dy;
            } else {
                // The head is put just below the ceiling tile that was hit. The y+bodyHeight term turns
                // the head position back into a feet position.
                posY = (short)((posY+dy-bodyHeight)/tileSize*tileSize + tileSize + bodyHeight);
                setState((byte)15);
            }
        } else { // unreachable: dy is either >= 0 or < 0
        	if (screen.camera.isCoinAt(posX + bodyWidth/2, posY+5)) {
	            if (posX+bodyWidth/2 > (posX+bodyWidth/2)/tileSize*tileSize + tileSize/2) {
	            	posX = (short)((posX+bodyWidth/2)/tileSize*tileSize + tileSize);
	            	setState((byte)15);
	            } 
        	}
        }
        
        // Clamping to the map bounds happens only while MainCanvas.currentState is 7.
        if (MainCanvas.currentState == MainCanvas.STATE_GAME) {
	        posX = (short) Math.max(0, posX);
	        // The right limit keeps the whole width, bodyWidth, inside the map. With a 100-tile map and
	        // bodyWidth=20 the limit is 1580.
	        posX = (short) Math.min(posX, map.mapSize[0] * tileSize - bodyWidth);
	        posY = (short) Math.max(10, posY);
        }
    }
    
    /**
     * Load frame dimension and reference indices for the given frame
     */
    public void loadFrame(int index) {
        // Each animFrames row holds the x offset at index 0, the mirrored x offset at index 1 and the
        // y offset at index 3. Index 2 is not read here.
        drawOffsetX = animFrames[variant][index][0];
        mirroredDrawOffsetX = animFrames[variant][index][1];
        drawOffsetY = animFrames[variant][index][3];
        if (variant == 0) {
            // For kind 0, frames 2, 6, 7 and 8 use a shorter height for the head probes, 30
            // instead of 42.
            if (index==2 || index==6 || index==7 || index==8)
                bodyHeight = 30;
            else
                bodyHeight = 42;
        }
    }
    
    /**
     * Reaction used by kinds 0 and 2. In idle (9) or walk (21), the object fires (32) when the
     * target is inside the 176x220 view with a 10-pixel margin, within 80 px horizontally and 30
     * px vertically, and on the side it faces. When facingLeft is set, the target must be to its left.
     */
    public void reactNear(GameObject other) {
        int myCenterX = posX + bodyWidth/2;
        int otherCenterX = other.posX + other.bodyWidth/2;
        
        switch (activeState) {
        case 9:
            if (other.posX-screen.camera.cameraX > 10 &&
                other.posX+10 < screen.camera.cameraX+176 &&
                other.posY-screen.camera.cameraY > 10 &&
                other.posY+10 < screen.camera.cameraY+220 &&
                Math.abs(myCenterX-otherCenterX)<80 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)32);
            } else if (idleTicks>20) {
                setState((byte)21);
                facingLeft = !facingLeft;
            }
            break;
        
        case 17: // take hit state
            // The side is chosen only on the first tick of a hit, so the object turns to face the
            // target once.
            if (timer == 1) {
	            if (myCenterX < otherCenterX)
	                facingLeft = false;
	            else
	                facingLeft = true;
            }
            break;
            
        case 21:
            if (other.posX-screen.camera.cameraX > 10 &&
                other.posX+10 < screen.camera.cameraX+176 &&
                other.posY-screen.camera.cameraY > 10 &&
                other.posY+10 < screen.camera.cameraY+220 &&
                Math.abs(myCenterX-otherCenterX)<80 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)32);
                return;
            }
            
            // The probe offset for walking is -walkSpeed to the left, or walkSpeed past the right
            // edge. The walk step in the animations is also walkSpeed.
            int speed0 = facingLeft ? -walkSpeed : walkSpeed+bodyWidth-1;
            // A gap under the next step, a ledge one tile ahead, or a wall at feet or head stops
            // the walk. The object switches to state 31 and is snapped next to that tile.
            if (screen.camera.isFreeAt(posX + speed0, posY+5) ||
                screen.camera.isLedgeAt(posX + (facingLeft ? -16 : 16+bodyWidth-1), posY+5) ||
                !screen.camera.canStandAt((posX + speed0), posY) ||
                !screen.camera.canStandAt((posX + speed0), posY-bodyHeight)) {
                
                setState((byte)31);
                if (facingLeft) {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) +
                        TileMap.tileWidth);
                } else {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) -
                        bodyWidth);
                }
            }
            break;
        }
    }
    
    /**
     * Same as reactNear, but the firing range is only 30 px horizontally. Used by kind 1.
     */
    public void reactClose(GameObject other) {
        int myCenterX = posX + bodyWidth/2;
        int otherCenterX = other.posX + other.bodyWidth/2;
        
        switch (activeState) {
        case 9:
            if (other.posX-screen.camera.cameraX > 10 &&
                other.posX+10 < screen.camera.cameraX+176 &&
                other.posY-screen.camera.cameraY > 10 &&
                other.posY+10 < screen.camera.cameraY+220 &&
                Math.abs(myCenterX-otherCenterX)<30 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)32);
            } else if (idleTicks>20) {
                setState((byte)21);
                facingLeft = !facingLeft;
            }
            break;
        
        case 17: // take hit state
            if (timer == 1) {
	            if (myCenterX < otherCenterX)
	                facingLeft = false;
	            else
	                facingLeft = true;
            }
            break;
            
        case 21:
            if (other.posX-screen.camera.cameraX > 10 &&
                other.posX+10 < screen.camera.cameraX+176 &&
                other.posY-screen.camera.cameraY > 10 &&
                other.posY+10 < screen.camera.cameraY+220 &&
                Math.abs(myCenterX-otherCenterX)<30 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)32);
                return;
            }
            
            int speed0 = facingLeft ? -walkSpeed : walkSpeed+bodyWidth-1;
            if (screen.camera.isFreeAt(posX + speed0, posY+5) ||
                screen.camera.isLedgeAt(posX + (facingLeft ? -16 : 16+bodyWidth-1), posY+5) ||
                !screen.camera.canStandAt((posX + speed0), posY) ||
                !screen.camera.canStandAt((posX + speed0), posY-bodyHeight)) {
                
                setState((byte)31);
                if (facingLeft) {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) +
                        TileMap.tileWidth);
                } else {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) -
                        bodyWidth);
                }
            }
            break;
        }
    }
    
    /**
     * Used by kind 3. There is no on-screen check, and it enters state 31 instead of 32. At an
     * obstacle it snaps and reverses direction instead of stopping.
     */
    public void reactContact(GameObject other) {
        int myCenterX = posX + bodyWidth/2;
        int otherCenterX = other.posX + other.bodyWidth/2;
        
        switch (activeState) {
        case 9:
            if (Math.abs(myCenterX-otherCenterX)<80 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)31);
            } else if (idleTicks>20) {
                setState((byte)21);
                facingLeft = !facingLeft;
            }
            break;
        
        case 17: // take hit state
            if (timer == 1) {
	            if (myCenterX < otherCenterX)
	                facingLeft = false;
	            else
	                facingLeft = true;
            }
            break;
            
        case 21:
            if (Math.abs(myCenterX-otherCenterX)<80 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)31);
                return;
            }
            
            int speed0 = facingLeft ? -walkSpeed : walkSpeed+bodyWidth-1;
            if (screen.camera.isFreeAt(posX + speed0, posY+5) ||
                screen.camera.isLedgeAt(posX + (facingLeft ? -16 : 16+bodyWidth-1), posY+5) ||
                !screen.camera.canStandAt((posX + speed0), posY) ||
                !screen.camera.canStandAt((posX + speed0), posY-bodyHeight)) {
                
                if (facingLeft) {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) +
                        TileMap.tileWidth);
                } else {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) -
                        bodyWidth);
                }
                facingLeft = !facingLeft;
            }
            break;
        }
    }
    
    /**
     * Used by kind 4. The logic matches reactNear.
     */
    public void reactNearBody(GameObject other) {
        int myCenterX = posX + bodyWidth/2;
        int otherCenterX = other.posX + other.bodyWidth/2;
        
        switch (activeState) {
        case 9:
            if (other.posX-screen.camera.cameraX > 10 &&
                other.posX+10 < screen.camera.cameraX+176 &&
                other.posY-screen.camera.cameraY > 10 &&
                other.posY+10 < screen.camera.cameraY+220 &&
                Math.abs(myCenterX-otherCenterX)<80 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)32);
            } else if (idleTicks>20) {
                setState((byte)21);
                facingLeft = !facingLeft;
            }
            break;
        
        case 17: // take hit state
            if (timer == 1) {
	            if (myCenterX < otherCenterX)
	                facingLeft = false;
	            else
	                facingLeft = true;
            }
            break;
            
        case 21:
            if (other.posX-screen.camera.cameraX > 10 &&
                other.posX+10 < screen.camera.cameraX+176 &&
                other.posY-screen.camera.cameraY > 10 &&
                other.posY+10 < screen.camera.cameraY+220 &&
                Math.abs(myCenterX-otherCenterX)<80 &&
                Math.abs(posY-other.posY)<30 &&
                (myCenterX>otherCenterX && facingLeft || 
                myCenterX<otherCenterX && !facingLeft)) {
                setState((byte)32);
                return;
            }
            
            int speed0 = facingLeft ? -walkSpeed : walkSpeed+bodyWidth-1;
            if (screen.camera.isFreeAt(posX + speed0, posY+5) ||
                screen.camera.isLedgeAt(posX + (facingLeft ? -16 : 16+bodyWidth-1), posY+5) ||
                !screen.camera.canStandAt((posX + speed0), posY) ||
                !screen.camera.canStandAt((posX + speed0), posY-bodyHeight)) {
                
                setState((byte)31);
                if (facingLeft) {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) +
                        TileMap.tileWidth);
                } else {
                    posX = (short)((posX + speed0) /
                        (TileMap.tileWidth)*(TileMap.tileWidth) -
                        bodyWidth);
                }
            }
            break;
        }
    }
    
    public void onUpdate() {
        // A state change is committed here. activeState follows state, and the timer restarts for the
        // new sequence.
        if (state != activeState) {
            timer = 0;
            activeState = state;
        }
        drawX = drawY = 0;
        
        // hitCooldown counts down the cooldown set by takeHit. Damage is accepted again only when it
        // reaches 0.
        if (hitCooldown>0)
            hitCooldown--;
        
        // if hp is 0 or fall below the map
        if (hitPoints <= 0 || posY > screen.camera.mapSize[1]*((byte)16)-10) {
            hitPoints = 0;
            if (activeState != 7)
                setState((byte)7);
        }
        
        switch (variant) {
        case 0: reactNear(screen.player); animateKind0(); break;
        case 1: reactClose(screen.player); animateKind1(); break;
        case 2: reactNear(screen.player); animateKind2(); break;
        case 3: reactContact(screen.player); animateKind3(); break;
        case 4: reactNearBody(screen.player); animateKind4(); break;
        }
            
        // The draw anchor is shifted left by mirroredDrawOffsetX when facingLeft, otherwise by
        // drawOffsetX. It is computed after the animation step so that it uses the frame just loaded.
        drawX = posX + (facingLeft ? -mirroredDrawOffsetX : -drawOffsetX);
        drawY = posY + drawOffsetY + 8;
    }
    
    public void animateKind0()
    {
        switch (activeState) {
        case 4: // crouch
            frame2 = 2;
            move(0, 5);
            if (++timer > 20)
                setState((byte)9);
            break;
        
        case 7: // die
            // The timer stops at the last index, so the final frame holds while flickerCount runs.
            frameSeq = new byte[]{26, 27, 28, 28, 28, 28, 28};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            flickerCount++;
            if (timer == 0) {
                
            }
            
            // The timer must never pass length-1, or frameSeq[timer] would go out of bounds on the
            // next tick.
            if (timer < frameSeq.length-1)
                timer++;
            
            break;
        case 9: // stand
            frameSeq = new byte[]{0, 0, 1, 1};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            idleTicks++;
            
            // The stand sequence loops, and idleTicks keeps counting toward the turn-and-walk
            // trigger.
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        case 15: // fall
            frame2  = 21;
            move(0, 10);
            break;
        
        case 17: // take hit
            frame2  = 25;
            move(0, 5);
            if (++timer >= 4)
                setState((byte)9);
            break;
            
        case 21: // walk
            frameSeq = new byte[]{14, 15, 16, 17};
            frame2  = frameSeq[timer];
            
            move((facingLeft ? -walkSpeed : walkSpeed), 5);
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        
        case 31: // attack
            // This sequence is 22 ticks long, after which the object returns to standing.
            frameSeq = new byte[]{0, 9, 9, 10, 12, 13, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        case 32: // attack fire
            frameSeq = new byte[]{3, 3, 3, 3, 5, 4, 4, 4, 4};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (timer==4)
                screen.addShot(posX + (facingLeft ? -14 : 11+bodyWidth), posY-31, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 1, GameScreen2.enemyShots);
            
            if (++timer >= frameSeq.length)
                setState((byte)4);
            
            break;
        
        case 33: // crouch attack fire
            frameSeq = new byte[]{6, 6, 6, 6, 8, 7, 7, 7, 7};
            frame2  = frameSeq[timer];
            
            if (timer==4)
                screen.addShot(posX + (facingLeft ? -14 : 11+bodyWidth), posY-21, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 1, GameScreen2.enemyShots);
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)4);
            
            break;
        
        case 36: // jumping
            frameSeq = new byte[]{18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        case 37: // jump launching
            frameSeq = new byte[]{21, 22, 23, 24};
            frame2  = frameSeq[timer];
            
            // The launch moves 12 px per tick for 4 ticks, 48 px in all, then continues into state
            // 36.
            move((facingLeft ? -12 : 12), 5);
            if (++timer >= frameSeq.length)
                setState((byte)36);
            
            break;
        }
    }
    
    public void animateKind1()
    {
        switch (activeState) {
            
        case 7: // die
            frameSeq = new byte[]{20, 21, 22, 23, 23, 23, 23, 23};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            flickerCount++;
            if (timer == 0) {
                
            }
            
            if (timer < frameSeq.length-1)
                timer++;
            
            break;
        case 9: // stand
            frameSeq = new byte[]{0, 0, 1, 1};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            idleTicks++;
            
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        case 15: // fall
            frame2  = 20;
            move(0, 10);
            break;
            
        case 17: // take hit
            frame2  = 20;
            move(0, 5);
            if (++timer >= 4)
                setState((byte)9);
            break;
            
        case 21: // walk
            frameSeq = new byte[]{3, 4, 5, 2};
            frame2  = frameSeq[timer];
            
            move((facingLeft ? -walkSpeed : walkSpeed), 5);
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        
        case 31: // attack
            frameSeq = new byte[]{10, 11, 12, 13, 14, 15, 16, 10, 11, 12, 13, 14, 15, 16, 10, 11, 12, 13, 14, 15, 16};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        case 32: // attack fire
            frameSeq = new byte[]{6, 6, 7, 8, 9, 9, 9, 9};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        case 37: // jump launching
            frame2  = 20;
            
            move((facingLeft ? -12 : 12), 5);
            if (++timer >= 4)
                setState((byte)9);
            
            break;
        }
    }
    
    public void animateKind2()
    {
        switch (activeState) {
            
        case 7: // die
            frameSeq = new byte[]{15, 16, 17, 18, 18, 18, 18, 18};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            flickerCount++;
            if (timer == 0) {
                
            }
            
            if (timer < frameSeq.length-1)
                timer++;
            
            break;
        case 9: // stand
            frameSeq = new byte[]{0, 0, 1, 1};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            idleTicks++;
            
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        case 15: // fall
            frameSeq = new byte[]{11, 12, 13, 14};
            frame2  = frameSeq[timer];
            if (++timer >= frameSeq.length)
                timer = 0;
            
            move(0, 10);
            break;
            
        case 17: // take hit
            frame2  = 11;
            move(0, 5);
            if (++timer >= 4)
                setState((byte)9);
            break;
            
        case 21: // walk
            frameSeq = new byte[]{3, 4, 5, 2};
            frame2  = frameSeq[timer];
            
            move((facingLeft ? -walkSpeed : walkSpeed), 5);
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        
        case 31: // attack
            frameSeq = new byte[]{9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        case 32: // attack fire
            frameSeq = new byte[]{6, 6, 7, 8, 8, 8, 8, 8};
            frame2  = frameSeq[timer];
            
            if (timer==2)
                screen.addShot(posX + (facingLeft ? -14 : 11+bodyWidth), posY-34, 52, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 1, GameScreen2.enemyShots);
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        
        case 37: // jump launching
            frame2  = 12;
            
            move((facingLeft ? -12 : 12), 5);
            if (++timer >= 4)
                setState((byte)9);
            
            break;
        }
    }

    public void animateKind3()
    {
        switch (activeState) {
            
        case 7: // die
            frameSeq = new byte[]{8, 9, 10, 11, 11, 11, 11, 11};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            flickerCount++;
            if (timer == 0) {
                
            }
            
            if (timer < frameSeq.length-1)
                timer++;
            
            break;
        case 9: // stand
            frameSeq = new byte[]{0, 0, 1, 1};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            idleTicks++;
            
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        case 15: // fall
            frame2  = 8;
            move(0, 10);
            break;
            
        case 17: // take hit
            frame2  = 8;
            move(0, 5);
            if (++timer >= 4)
                setState((byte)9);
            break;
            
        case 21: // walk
            frameSeq = new byte[]{4, 2, 5, 3};
            frame2  = frameSeq[timer];
            
            move((facingLeft ? -walkSpeed : walkSpeed), 5);
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        
        case 31: // idle in attack
            frameSeq = new byte[]{0, 0, 1, 1};
            // The timer runs to 10, past the 4-entry sequence, so the index wraps with %4.
            frame2  = frameSeq[timer%4];
            
            move(0, 5);
            idleTicks++;
            
            // In kind 3, state 31 is a 10-tick wind-up before the attack (32).
            if (++timer >= 10)
                setState((byte)32);
            
            break;
        case 32: // attack
            frameSeq = new byte[]{6, 6, 7, 7, 7, 7, 7, 7};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        case 37: // jump launching
            frame2  = 8;
            
            move((facingLeft ? -12 : 12), 5);
            if (++timer >= 4)
                setState((byte)9);
            
            break;
        }
    }
    
    public void animateKind4()
    {
        switch (activeState) {
            
        case 7: // die
            frameSeq = new byte[]{12, 13, 14, 15, 15, 15, 15, 15};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            flickerCount++;
            if (timer == 0) {
                
            }
            
            if (timer < frameSeq.length-1)
                timer++;
            
            break;
        case 9: // stand
            frameSeq = new byte[]{0, 0, 1, 1};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            idleTicks++;
            
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        case 15: // fall
            frame2  = 12;
            move(0, 10);
            break;
            
        case 17: // take hit
            frame2  = 12;
            move(0, 5);
            if (++timer >= 4)
                setState((byte)9);
            break;
            
        case 21: // walk
            frameSeq = new byte[]{2, 4, 3, 5};
            frame2  = frameSeq[timer];
            
            move((facingLeft ? -walkSpeed : walkSpeed), 5);
            if (++timer >= frameSeq.length)
                timer = 0;
            
            break;
        
        case 31: // attack
            frameSeq = new byte[]{10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        case 32: // attack fire
            frameSeq = new byte[]{0, 6, 7, 8, 8, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0};
            frame2  = frameSeq[timer];
            
            move(0, 5);
            // The kind 4 shot is created on the third tick with zero speed and a wide size, so it
            // acts as a stationary hit area in front of the object.
            if (timer==2)
                screen.addShot(posX + (facingLeft ? -89 : 19+bodyWidth), posY-15, 52, facingLeft, facingLeft ? 0 : 0, 70, 18, 0, 2, GameScreen2.enemyShots);
            
            if (++timer >= frameSeq.length)
                setState((byte)9);
            
            break;
        
        case 37: // jump launching
            frame2  = 12;
            
            move((facingLeft ? -12 : 12), 5);
            if (++timer >= 4)
                setState((byte)9);
            
            break;
        }
    }

    public void onPaint() {
        // flickerCount rises only in the death state. Odd counts skip drawing to make the flicker,
        // and after 10 the object is no longer drawn.
        if (flickerCount > 10 || flickerCount%2==1) return;
        
        drawParts(drawX, drawY, frame2, facingLeft, 100);
        
        if (variant == 3 && frame2 == 7) {
            // Kind 3 adds an effect strip while frame 7 shows. Its source row steps through 0, 5
            // and 10 as effectTick cycles modulo 3.
            ImageDraw.addImageRegion(33, posX + bodyWidth/2+(facingLeft ? -165 : 35), drawY-20, 0, 5*(++effectTick%3), 130, 5, 36, facingLeft ? (byte)1 : 0, 100);
        }
    }
    
    public void drawParts(int x, int y, int anim, boolean flip, int depth) {
        // Layout records are 5 bytes: part index, x offset, y offset, mirrored x offset, and flip
        // bit. A record length that is not a multiple of 5 would overrun.
        for (int k=0; k<partLayouts[variant][anim].length; k+=5) {
            partIndex = partLayouts[variant][anim][k];
            // Mirroring the whole object toggles each part's own flip bit, so a part drawn flipped
            // in the layout is drawn unflipped.
            flipFlag  = (byte)(flip ? partLayouts[variant][anim][k+4]^1 : 
                partLayouts[variant][anim][k+4]);
            
            // Each part's source rectangle is read from 4 bytes as unsigned values, so coordinates
            // up to 255 survive the byte storage.
            ImageDraw.addImageRegion(spriteId, x +
                (partLayouts[variant][anim][k + (flip ? 3 : 1)]),
                y + partLayouts[variant][anim][k+2],
                ImageDraw.unsignedValue(partSources[variant][partIndex][0]), ImageDraw.unsignedValue(partSources[variant][partIndex][1]),
                ImageDraw.unsignedValue(partSources[variant][partIndex][2]), ImageDraw.unsignedValue(partSources[variant][partIndex][3]),
                36, flipFlag, depth);
        }
    }
    
    /**
     * Damage applies only when no cooldown is active. hitCooldown=2 blocks further hits for the next two
     * updates.
     */
    public void takeHit(int damage) // Apply damage, update health and play effect
    {
        if (hitCooldown == 0) {
            hitPoints -= damage;
            hitCooldown = 2;
            setState((byte)17); // take hit
            // The hit effect is centred on the body, halfway up bodyHeight and 5 px left of centre.
            GameScreen2.addEffect(posX+bodyWidth/2-5, posY-bodyHeight/2, 5, (facingLeft ? 1 : 0));
        }
    }
    
    /**
     * Move the object and update its display flags.
    */
    public void moveAndPlace(int dx)
    {
        move(dx, 5);
        
        // Same anchor formula as onUpdate, for callers that move the object outside the update
        // cycle.
        drawX = posX + (facingLeft ? -mirroredDrawOffsetX : -drawOffsetX);
        drawY = posY + drawOffsetY + 8;
    }
}
