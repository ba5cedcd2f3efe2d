package com.alnodex.jira.git.services.indexer.revisions;

/**
 * this class which is used to hold some information about current indexing process
 * to measure and estimate the future progress
 * also `linkedProgressAnalyserId` is used to link queued tasks for the same repositories and merge information about them
 * to be useful for the user and to show a single meaningful percentage progress instead of multiple strange 0%(StalledProgressMonitor)
 */
// todo: mabybe this class is an overhead and would be more efficient to have signle ReindexProgressMonitor per repositry
public class ReindexProgressAnalyser {
    
    private final AnalysersHistoryCache analysersHistoryCache;
    
    // parameters which are needed to calculate an estimated progress for reindexing queued repositories
    protected AnalyserParameters analyserParameters;

    private boolean  isFinished;
    /**
     * Once set, isFinished, getAnalyserParameters and getMonitor all read the linked analyser from
     * the cache and ignore this one's own fields.
     */
    private String linkedProgressAnalyserId;

    /** class to store ann update parameters used to estimate the percent of full rebuild */
    public static class AnalyserParameters {

        private final int repositoriesNumber;
        private final int tasksNumberPerMonitor;
        private final int currentRepoIndex;
        private final ReindexProgressMonitor currentMonitor;

        public AnalyserParameters(int repositoriesNumber, int tasksNumberPerMonitor,
                                    int currentRepoIndex, ReindexProgressMonitor currentMonitor) {
            // Fails at construction rather than later in getMonitorPercent.
            if (currentMonitor == null) {
                throw new NullPointerException("currentMonitor supposed to be not null");
            }
            this.repositoriesNumber = repositoriesNumber;
            this.tasksNumberPerMonitor = tasksNumberPerMonitor;
            this.currentRepoIndex = currentRepoIndex;
            this.currentMonitor = currentMonitor;
        }

        public double getFullPercent() {
            // currentRepoIndex counts finished repositories. Example: 4 repositories, index 1,
            // monitor at 50 gives (100 + 50) / 4 = 37.5. With zero repositories, as in the
            // constructor defaults, the double division gives NaN or Infinity rather than an
            // exception.
            return (currentRepoIndex*100 + getMonitorPercent()) / repositoriesNumber;
        }

        /**
         * @return the currentMonitor
         */
        public ReindexProgressMonitor getCurrentMonitor() {
            return currentMonitor;
        }

        private double getMonitorPercent() {
            if (currentMonitor.isFinished()) {
                return 100;
            }
            int monitorTasksCount = currentMonitor.getTasksCount();
            if (monitorTasksCount == 0) {
                return 0; // something is wrong!
            }
            // hypothetical operation - calculate to think that more operations are comming
            int hypotheticalMaxTasksCount = monitorTasksCount>tasksNumberPerMonitor?monitorTasksCount + 2:tasksNumberPerMonitor;
            int completeCount = monitorTasksCount - 1;
            // read comment at `getPcntForLastStage`
            // @todo: calculate correctly this percent if currentMonitor from CompositeProgressMonitor
            return (completeCount*100 + currentMonitor.getPcntForLastStage())/hypotheticalMaxTasksCount;
        }
    }

    public ReindexProgressAnalyser(AnalysersHistoryCache cache) {
        this.analysersHistoryCache = cache;
        // Placeholder parameters with an empty monitor, so getMonitor does not return null before
        // updateParameters.
        this.analyserParameters = new AnalyserParameters(0, 0, 0,
                new ReindexProgressMonitor());
    }

    public void updateParameters(int repositoriesNumber, int tasksNumberPerMonitor,
                                    int currentRepoIndex, ReindexProgressMonitor currentMonitor) {
        this.analyserParameters = new AnalyserParameters(repositoriesNumber,
            tasksNumberPerMonitor, currentRepoIndex, currentMonitor);
    }

    public void setLinkedProgressAnalyser(String linkedProgressAnalyserId) {
        this.linkedProgressAnalyserId = linkedProgressAnalyserId;
    }
    

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
        // getMonitor follows the link, so on a linked analyser this sets the linked analyser's
        // monitor.
        getMonitor().setFinished(isFinished);
    }

    public boolean isFinished() {
        if (linkedProgressAnalyserId != null) {
            return analysersHistoryCache.getAnalyser(linkedProgressAnalyserId).isFinished();
        }
        return isFinished;
    }
    
    public AnalyserParameters getAnalyserParameters() {

        if (linkedProgressAnalyserId != null) {
            return analysersHistoryCache.getAnalyser(linkedProgressAnalyserId).getAnalyserParameters();
        }
        return analyserParameters;
    }

    public ReindexProgressMonitor getMonitor() {
        if (linkedProgressAnalyserId != null) {
            return analysersHistoryCache.getAnalyser(linkedProgressAnalyserId).getMonitor();
        }
        return analyserParameters == null?null:analyserParameters.getCurrentMonitor();
    }
}
