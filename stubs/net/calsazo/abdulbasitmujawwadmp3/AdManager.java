// Stand-in for the ad service's listener interfaces; the screens implement them, the stand-in
// ad service calls nothing on them.
package net.calsazo.abdulbasitmujawwadmp3;

public class AdManager {
    public interface AdLoadListener {
    }

    public interface AdRefreshListener {
    }
}
