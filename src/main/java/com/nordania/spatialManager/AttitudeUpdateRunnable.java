/*
 * Pushes the latest packet 20 state to the attitude display and the orientation view. Speed is the
 * magnitude of the three velocity components, for example (3, 4, 0) gives 5, and position[2] is
 * passed as the height value.
 */
package com.nordania.spatialManager;

class AttitudeUpdateRunnable implements Runnable {

    final Main main;

    AttitudeUpdateRunnable(Main main) {
        this.main = main;
    }

    public void run() {
        float speed = (float) Math.sqrt(
                main.anPacket20.velocity[0] * main.anPacket20.velocity[0]
                        + main.anPacket20.velocity[1] * main.anPacket20.velocity[1]
                        + main.anPacket20.velocity[2] * main.anPacket20.velocity[2]
        );
        main.attitudeIndicatorCanvas.setState(
                main.anPacket20.orientation[0],
                main.anPacket20.orientation[1],
                main.anPacket20.orientation[2],
                speed,
                (float) main.anPacket20.position[2]
        );
        main.orientation.update(main.anPacket20);
    }
}
