package com.valdanor.pinduoduo.arch.vita;

/**
 * <p>Listener for monitoring version changes of component.</p>
 */
public interface IFileSeparatePatch {

    /**
     * <p>Invoked after version update.</p>
     *
     * @param updatedInfo version change info.
     */
    void onCompUpdated(CompUpdatedInfo updatedInfo);

    /**
     * For file separate patch component.
     *
     * @see IFileSeparatePatch#getCompActualDir(String, String) function.
     *
     * @param componentId plugin id.
     * @return is support file separate patch.
     */
    boolean isFileSeparatePatch(String componentId);

    /**
     * FileSeparatePatch get component path.
     *
     * @param componentId component id.
     * @param version component version.
     * @return component actual dir name.
     */
    String getCompActualDir(String componentId, String version);

    /**
     * <p>Listener to be invoked after file separate patch finished.</p>
     */
    interface IProcessCallBack {
        /**
         * Reports the result of a file separate patch; errorMessage carries the failure reason.
         */
        void processResult(boolean result, String errorMessage);
    }

    /**
     * <p>Component version change info model.</p>
     */
    class CompUpdatedInfo {
        /**
         * plugin id.
         */
        public String compId;
        /**
         * plugin version.
         */
        public String version;
        /**
         * plugin dir.
         */
        public String dirName;
        /**
         * if plugin version change success.
         */
        public FetchReporter.FetchOutcome result;
        /**
         * failed reason.
         */
        public String errorMsg;
        /**
         * for {@link IFileSeparatePatch} give a patch result callback.
         */
        public IProcessCallBack processCallBack;

        /**
         * The argument order differs from the field order: processCallBack comes fourth, before
         * result and errorMsg, so check positional calls against this signature.
         */
        public CompUpdatedInfo(String compId, String version, String dirName,
                               IProcessCallBack processCallBack,
                               FetchReporter.FetchOutcome result,
                               String errorMsg) {
            this.compId = compId;
            this.version = version;
            this.dirName = dirName;
            this.processCallBack = processCallBack;
            this.result = result;
            this.errorMsg = errorMsg;
        }
    }
}
