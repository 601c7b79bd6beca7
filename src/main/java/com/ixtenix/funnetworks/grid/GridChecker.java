package com.ixtenix.funnetworks.grid;

public class GridChecker extends Thread {

    protected GridSetup gridSetup;
    private boolean downloadGrid;
    private boolean forceRefresh;
    private String additionalParams;

    public GridChecker(GridSetup gridSetup, boolean downloadGrid, boolean forceRefresh, String additionalParams) {
        super(GridChecker.class.getSimpleName());

        this.gridSetup = gridSetup;
        this.downloadGrid = downloadGrid;
        this.forceRefresh = forceRefresh;
        this.additionalParams = additionalParams;
    }

    public void run() {
        try {
            if (downloadGrid) {
                gridSetup.manager.setupGrid(forceRefresh, additionalParams);
            } else {
                // Without a download, the button is shown before the ad providers only when
                // additional params are given. Otherwise the check below shows it afterwards.
                if (additionalParams != null)
                    gridSetup.showGridButton();

                GridManager.setupAdProviders(gridSetup.manager.adProvidersCallback, gridSetup.manager.activity, false);
                GridManager.setupVideoAdProviders(gridSetup.manager.videoAdProvidersCallback, gridSetup.manager.activity, false);
            }

            if (additionalParams == null)
                gridSetup.showGridButton();

            if (!downloadGrid) {
                gridSetup.manager.getVideoGallery().refresh(false);
            }
        } catch (Exception e) {
            // errors while checking the grid are ignored
        } finally {
            // This runs even when a step throws, so GridSetup.checkGrid can start a new checker.
            // While this is set, checkGrid does nothing.
            gridSetup.checker = null;
        }
    }
}
