/*
 * Declares the operations of an input engine, which EngineFactory supplies as a PinyinEngine or a
 * FallbackEngine. Setup uses one of three imOpenDecoder variants, taking an asset, dictionary
 * paths or a file descriptor range, and imCloseDecoder ends it. The im-prefixed calls take
 * spelling bytes, candidate indices and ranges. The sync calls exchange lemmas as strings.
 * Candidate and prediction lists are paged by a start index and a count.
 */
package com.valdanor.pinduoduo.ime.engine;

import android.content.res.AssetManager;

import java.io.FileDescriptor;
import java.util.List;

public interface IEngine {

    boolean imCancelInput();

    int imChooseCombination(int cInd);

    String imGetInputSpl();

    boolean syncBegin(String lastGotM);

    void syncFinish();

    int syncGetLastCount();

    String syncGetLemmas();

    void syncClearLastGot();

    int syncPutLemmas(String bufSync);

    int imCancelLastChoice();

    int syncGetTotalCount();

    int imChoose(int cInd);

    void imFlushCache();

    String[] imGetCombination();

    String imGetChoice(int cInd);

    String imGetChoices(int num);

    void setMaxLens(int maxHzs, int maxSpl);

    /**
     * Each of the three ways to open the decoder reports success as a boolean.
     */
    boolean imOpenDecoderAsset(AssetManager assetManager, String fileName, byte[] userDic);

    boolean imOpenDecoderDir(String fn_sys_dict, String fn_usr_dict, String user_dict_path);

    boolean imOpenDecoderFd(FileDescriptor fd, long startOffset, long length, byte[] userDic);

    void imReset();

    void imResetSearch();

    int imGetPredictsNum(String fixedStr);

    List<String> imGetPredictList(int predictsStart, int predictsNum);

    List<String> imGetChoiceList(int choicesStart, int choicesNum, int sentFixedLen);

    String imGetPredictItem(int cInd);

    String imGetPyStr(boolean unSpl);

    int imGetPyStrLen(boolean fixedStr);

    int[] imGetSplStart();

    int imGetFixedLen();

    int imDelSearch(int pos, boolean isPosInSpl, boolean clearFixedThis);

    int imGetFixedPyLen();

    /**
     * pyLen says how many bytes of pyBuf count, so the buffer may be longer than its content.
     */
    int imSearch(byte[] pyBuf, int pyLen);

    int imAddLetter(byte key);

    boolean hasFeature(String feature);

    boolean getUsrDictFileName(byte[] totalNameArray, String realFileName);

    void imStateSetT9(boolean enable);

    int imSyncGetCapacity();

    void imCommitText(String commitText);

    boolean imCloseDecoder();

    String syncUserDict(String dict, String function);

}
