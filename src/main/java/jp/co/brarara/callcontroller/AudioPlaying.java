/*
 * Maps the playing id to what is played and back; the id is the ordinal, so the order of the
 * constants fixes the ids.
 */
package jp.co.brarara.callcontroller;

/**
 * What AudioController plays, given to it as the playing id. AudioController takes id 0 for
 * "nothing playing", so NotPlaying holds 0.
 */
enum AudioPlaying {
    NotPlaying,
    ApplicationPlaying,          // audio file played at the application's request
    AnsweringAttendentPlaying,   // answering message
    AnsweringEndPlaying,         // closing message of the answering machine
    ;

    final int toValue() {
        return ordinal();
    }

    /**
     * Anything out of range gives NotPlaying.
     */
    static AudioPlaying valueOf(int value) {
        // For example 2 gives AnsweringAttendentPlaying, while -1 or 4 gives NotPlaying.
        AudioPlaying[] data = AudioPlaying.values();
        return (value >= 0 && value < data.length) ? data[value] : NotPlaying;
    }
}
