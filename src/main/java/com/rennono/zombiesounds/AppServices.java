package com.rennono.zombiesounds;

/**
 * Connects the application's services at start-up.
 */
final class AppServices
{
    private AppServices()
    {
    }

    /**
     * Replaces any listener set before. Call it at start-up so foreground changes are forwarded
     * from then on.
     */
    static void init(AndromoApplication app)
    {
        // Foreground changes counted by the application reach AppVisibility.
        AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener()
        {
            @Override
            public void onForegroundChanged(boolean inForeground)
            {
                AndromoApplication.updateForegroundState(inForeground);
            }
        };
    }
}
