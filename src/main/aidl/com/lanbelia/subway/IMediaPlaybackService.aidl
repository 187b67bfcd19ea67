package com.lanbelia.subway;

interface IMediaPlaybackService
{
    boolean isPlaying();
    void stop();
    void openFileAsync(String path);
    long duration();
    void play();
    void seek(long pos);
    long position();
}
