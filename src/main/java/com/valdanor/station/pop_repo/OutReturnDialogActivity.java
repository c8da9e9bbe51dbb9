/*
 * Runs a return-report dialog. The user picks one of two question buttons, and that choice decides
 * which further sections show. Those sections are filled from two-button rows or from a list
 * chooser fragment, and the choices are then submitted. Option lists come from a
 * FoundationComponent that onCreate creates and loads, and selections passed in the launching
 * intent are replayed there by simulating clicks. Every selection path ends in updateSubmitState,
 * and showChooser, applyReason and onBackPressed share chooseFragment and currentReasonKey to
 * route a picked list option to the right field.
 */
package com.valdanor.station.pop_repo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.pop_repo.component.FoundationComponent;
import com.valdanor.station.pop_repo.entity.PopReasonOption;

import java.io.Serializable;
import java.util.List;

/**
 * Implements ValueConsumer so that a picked option can be handed back through accept.
 */
public class OutReturnDialogActivity extends BaseStationActivity
        implements View.OnClickListener, ValueConsumer {
    private View closeView;
    private View statusFirstView;
    private View statusSecondView;
    private View questionFirstView;
    private View questionSecondView;
    private View pickErrorFirstView;
    private View pickErrorSecondView;
    private TextView returnReasonText;
    /**
     * Non-null only while a chooser fragment is attached; onBackPressed uses this to decide
     * whether to close the chooser or the activity.
     */
    private Fragment chooseFragment;
    /**
     * Key of the list currently being chosen from ("return_reason" or "problem_reason"), or empty
     * once the chooser is dismissed; applyReason ignores options when it matches neither.
     */
    private String currentReasonKey;
    /**
     * The five selections below start from intent extras in onCreate, are replaced by the click
     * handlers, and are read by updateSubmitState and the submit branch.
     */
    private PopReasonOption selectedQuestion;
    private PopReasonOption selectedStatus;
    private PopReasonOption selectedReason;
    private PopReasonOption selectedPickError;
    private PopReasonOption selectedProblem;
    private TextView problemReasonText;
    private View submitView;
    /**
     * Read from the "for_result" extra; when false, submitting only closes the dialog and sets no
     * result.
     */
    private boolean isForResult;
    private FoundationComponent reasonManager;
    private View questionLayout;
    private View statusLayout;
    private View reasonLayout;
    private View pickErrorLayout;
    private View problemReasonLayout;

    /**
     * Adds a ChooseFragment into R.id.container, tagged with the key, with the matching option
     * list, a title and the value of the current selection (-1 if none). An unknown key still adds
     * the fragment, with null data, an empty title and -1.
     */
    private void showChooser(String reasonKey) {
        // When the proxy reports the call as supported, the method returns without running its
        // body. The same guard opens every method below except accept and getLayoutId.
        if (EfixPatchProxy.proxyOneArg(reasonKey, this, 1086).isSupported) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        chooseFragment = new ChooseFragment();
        String title = "";
        List<PopReasonOption> data = null;
        int select = -1;
        if (NullSafeOps.safeStringEquals(reasonKey, "return_reason")) {
            data = reasonManager.getReturnedReasons();
            title = "请选择退回原因";
            select = selectedReason != null ? selectedReason.getValue() : -1;
        } else if (NullSafeOps.safeStringEquals(reasonKey, "problem_reason")) {
            data = reasonManager.getProblemReasons();
            title = "请选择异常原因";
            select = selectedProblem != null ? selectedProblem.getValue() : -1;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) data);
        bundle.putString("title", title);
        bundle.putInt("select", select);
        chooseFragment.setArguments(bundle);
        transaction.add(R.id.container, chooseFragment, reasonKey);
        transaction.commit();
        // Set after commit so that a later accept is routed to the list just opened.
        currentReasonKey = reasonKey;
    }

    /**
     * Enables submit only when every visible section has a selection; hidden sections are not
     * checked. For example, after the second question button only questionLayout and
     * problemReasonLayout are visible, so selectedQuestion and selectedProblem are enough.
     */
    private void updateSubmitState() {
        if (EfixPatchProxy.proxyNoArgs(this, 1096).isSupported) {
            return;
        }
        if (questionLayout.getVisibility() == View.VISIBLE && selectedQuestion == null) {
            submitView.setEnabled(false);
        } else if (statusLayout.getVisibility() == View.VISIBLE && selectedStatus == null) {
            submitView.setEnabled(false);
        } else if (reasonLayout.getVisibility() == View.VISIBLE && selectedReason == null) {
            submitView.setEnabled(false);
        } else if (problemReasonLayout.getVisibility() == View.VISIBLE && selectedProblem == null) {
            submitView.setEnabled(false);
        } else if (pickErrorLayout.getVisibility() == View.VISIBLE && selectedPickError == null) {
            submitView.setEnabled(false);
        } else {
            submitView.setEnabled(true);
        }
    }

    /**
     * Looks up every control, routes all clicks to onClick, narrows widths on small displays, and
     * hides every section except the question row.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.proxyNoArgs(this, 1084).isSupported) {
            return;
        }
        closeView = findViewById(R.id.fl_return_close);

        closeView.setOnClickListener(this);
        problemReasonLayout = findViewById(R.id.tv_return_problem_reason);
        problemReasonLayout.setOnClickListener(this);

        pickErrorLayout = findViewById(R.id.ll_return_pick_error);
        pickErrorLayout.setOnClickListener(this);

        pickErrorFirstView = findViewById(R.id.tv_return_pick_error_first);
        pickErrorFirstView.setOnClickListener(this);
        pickErrorSecondView = findViewById(R.id.tv_return_pick_error_second);
        pickErrorSecondView.setOnClickListener(this);

        statusFirstView = findViewById(R.id.tv_return_status_first);
        statusFirstView.setOnClickListener(this);
        statusSecondView = findViewById(R.id.tv_return_status_second);
        statusSecondView.setOnClickListener(this);

        questionFirstView = findViewById(R.id.tv_return_question_first);
        questionFirstView.setOnClickListener(this);
        questionSecondView = findViewById(R.id.tv_return_question_second);
        questionSecondView.setOnClickListener(this);

        reasonLayout = findViewById(R.id.tv_return_reason);
        reasonLayout.setOnClickListener(this);
        questionLayout = findViewById(R.id.content1);
        questionLayout.setOnClickListener(this);
        statusLayout = findViewById(R.id.content2);
        statusLayout.setOnClickListener(this);


        returnReasonText = (TextView) findViewById(R.id.et_input_reason);
        returnReasonText.setOnClickListener(this);
        problemReasonText = (TextView) findViewById(R.id.et_input_problem_reason);
        problemReasonText.setOnClickListener(this);

        submitView = findViewById(R.id.in_return_submit);
        submitView.setOnClickListener(this);

        // On a display reported narrower than 1000, the buttons and reason fields get fixed widths
        // in dips and lose their side margins.
        if (ScreenUtil.getDisplayWidth() < 1000) {
            setViewWidth(questionFirstView, 100);
            setViewWidth(questionSecondView, 90);

            setViewWidth(statusFirstView, 100);
            setViewWidth(statusSecondView, 90);

            setViewWidth(returnReasonText, 150);

            setViewWidth(pickErrorFirstView, 100);
            setViewWidth(pickErrorSecondView, 90);

            setViewWidth(problemReasonText, 100);
        }

        // Only the question layout stays visible at first; the question click handlers reveal the
        // rest.
        NullSafeOps.safeSetVisibility(statusLayout, View.GONE);
        NullSafeOps.safeSetVisibility(reasonLayout, View.GONE);
        NullSafeOps.safeSetVisibility(pickErrorLayout, View.GONE);
        NullSafeOps.safeSetVisibility(problemReasonLayout, View.GONE);

    }

    /**
     * Casts the received value to PopReasonOption, so any other type throws ClassCastException.
     */
    @Override
    public void accept(Object t) {
        applyReason((PopReasonOption) t);
    }

    /**
     * Stores the option in the field named by currentReasonKey, shows its description in the
     * selected text colour, and refreshes the submit state.
     */
    public void applyReason(PopReasonOption reasonOption) {
        if (EfixPatchProxy.proxyOneArg(reasonOption, this, 1095).isSupported) {
            return;
        }
        if (NullSafeOps.safeStringEquals("return_reason", currentReasonKey)) {
            selectedReason = reasonOption;
            NullSafeOps.safeSetText(returnReasonText, reasonOption.getDesc());
            returnReasonText.setTextColor(0xFF151516);
            // Pick-error choices only apply to the return reason with value 1
            if (1 == reasonOption.getValue()) {
                NullSafeOps.safeSetVisibility(pickErrorLayout, View.VISIBLE);
            } else {
                // Hiding the pick-error row does not clear selectedPickError, so an earlier pick
                // still goes into the "pick_error" entry on submit.
                NullSafeOps.safeSetVisibility(pickErrorLayout, View.GONE);
            }

        } else if (NullSafeOps.safeStringEquals("problem_reason", currentReasonKey)) {
            selectedProblem = reasonOption;
            NullSafeOps.safeSetText(problemReasonText, reasonOption.getDesc());
            problemReasonText.setTextColor(0xFF151516);
        }
        updateSubmitState();
    }

    @Override
    public int getLayoutId() {
        return R.layout.out_return_dialog_activity;
    }

    /**
     * Closes an open chooser first and keeps the activity; only a second press, with no chooser
     * attached, falls through to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (EfixPatchProxy.proxyNoArgs(this, 1088).isSupported) {
            return;
        }
        if (chooseFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(chooseFragment).commit();
            // Clearing the key makes any later applyReason store nothing, since it matches neither
            // list.
            currentReasonKey = "";
            chooseFragment = null;

        } else {
            super.onBackPressed();
        }

    }

    /**
     * Each pair of buttons behaves as a single choice: the pressed one is marked selected, the
     * other unselected, and the selection takes list entry 0 or 1. If the list is shorter than
     * that, the earlier selection (possibly from the intent) is kept.
     */
    @Override
    public void onClick(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 1089).isSupported) {
            return;
        }
        int id = view.getId();
        if (id == R.id.fl_return_close) {
            onBackPressed();

        } else if (id == R.id.tv_return_pick_error_first) {
            pickErrorFirstView.setSelected(true);
            pickErrorSecondView.setSelected(false);
            List<PopReasonOption> data = reasonManager.getAddOptions();
            if (NullSafeOps.safeListSize(data) > 0) {
                selectedPickError = NullSafeOps.safeListGet(data, 0);
            }
            updateSubmitState();

        } else if (id == R.id.tv_return_pick_error_second) {
            pickErrorFirstView.setSelected(false);
            pickErrorSecondView.setSelected(true);
            List<PopReasonOption> data = reasonManager.getAddOptions();
            if (NullSafeOps.safeListSize(data) > 1) {
                selectedPickError = NullSafeOps.safeListGet(data, 1);
            }
            updateSubmitState();

        } else if (id == R.id.tv_return_status_first) {
            statusFirstView.setSelected(true);
            statusSecondView.setSelected(false);
            List<PopReasonOption> data = reasonManager.getReturnedStatuses();
            if (NullSafeOps.safeListSize(data) > 0) {
                selectedStatus = NullSafeOps.safeListGet(data, 0);
            }
            updateSubmitState();

        } else if (id == R.id.tv_return_status_second) {
            statusFirstView.setSelected(false);
            statusSecondView.setSelected(true);
            List<PopReasonOption> data = reasonManager.getReturnedStatuses();
            if (NullSafeOps.safeListSize(data) > 1) {
                selectedStatus = NullSafeOps.safeListGet(data, 1);
            }
            updateSubmitState();

        } else if (id == R.id.tv_return_question_first) {
            questionFirstView.setSelected(true);
            questionSecondView.setSelected(false);
            NullSafeOps.safeSetVisibility(statusLayout, View.VISIBLE);
            NullSafeOps.safeSetVisibility(reasonLayout, View.VISIBLE);
            NullSafeOps.safeSetVisibility(problemReasonLayout, View.GONE);
            if (selectedReason != null) {
                if (1 == selectedReason.getValue()) {
                    NullSafeOps.safeSetVisibility(pickErrorLayout, View.VISIBLE);
                } else {
                    NullSafeOps.safeSetVisibility(pickErrorLayout, View.GONE);
                }

            }

            List<PopReasonOption> data = reasonManager.getProblemOptions();
            if (NullSafeOps.safeListSize(data) > 0) {
                selectedQuestion = NullSafeOps.safeListGet(data, 0);
            }
            updateSubmitState();

        } else if (id == R.id.tv_return_question_second) {
            questionFirstView.setSelected(false);
            questionSecondView.setSelected(true);
            NullSafeOps.safeSetVisibility(statusLayout, View.GONE);
            NullSafeOps.safeSetVisibility(reasonLayout, View.GONE);
            NullSafeOps.safeSetVisibility(problemReasonLayout, View.VISIBLE);
            NullSafeOps.safeSetVisibility(pickErrorLayout, View.GONE);
            List<PopReasonOption> data = reasonManager.getProblemOptions();
            if (NullSafeOps.safeListSize(data) > 1) {
                selectedQuestion = NullSafeOps.safeListGet(data, 1);
            }
            updateSubmitState();

        } else if (id == R.id.et_input_reason) {
            showChooser("return_reason");

        } else if (id == R.id.et_input_problem_reason) {
            showChooser("problem_reason");

        } else if (id == R.id.in_return_submit) {
            Bundle data = new Bundle();
            data.putSerializable("question", selectedQuestion);
            if (selectedQuestion.getValue() == 1) {
                data.putSerializable("status", selectedStatus);
                List<PopReasonOption> returnedStatuses = reasonManager.getReturnedStatuses();
                if (NullSafeOps.safeListSize(returnedStatuses) > 1) {
                    data.putSerializable("status_return", NullSafeOps.safeListGet(returnedStatuses, 1));
                }
                data.putSerializable("reason", selectedReason);
                data.putSerializable("pick_error", selectedPickError);
            } else if (selectedQuestion.getValue() == 2) {
                data.putSerializable("problem", selectedProblem);
            }
            if (isForResult) {
                setResult(RESULT_OK, new Intent().putExtras(data));
            }
            // With no chooser attached, this ends in the default back handling, so submit closes
            // the dialog whether or not a result was set.
            onBackPressed();
        }
    }


    /**
     * Sets a fixed width converted from dips and zeroes both side margins; the view's layout
     * params must be MarginLayoutParams, or the cast throws.
     */
    private void setViewWidth(View view, int dips) {
        if (EfixPatchProxy.proxyTwoArgs(view, dips, this, 1097).isSupported) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = ScreenUtil.dip2px(dips);
        params.rightMargin = 0;
        params.leftMargin = 0;
        view.setLayoutParams(params);
    }

    /**
     * Loads the option lists, reads earlier selections from the intent, and replays them through
     * the click handlers so that visibility and button states match. The view fields must already
     * be set at this point, so initViews has to have run inside super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.proxyOneArg(savedInstanceState, this, 1085).isSupported) {
            return;
        }
        super.onCreate(savedInstanceState);
        setTranslucentStatusBar();
        // The lists must be loaded before the performClick calls below, because those handlers
        // copy entries from them.
        reasonManager = new FoundationComponent(this, 1);
        reasonManager.loadReturnedData();
        reasonManager.loadProblemReasons();
        Intent intent = getIntent();
        if (intent != null) {
            isForResult = intent.getBooleanExtra("for_result", false);
            selectedQuestion = (PopReasonOption) intent.getSerializableExtra("question");
            selectedStatus = (PopReasonOption) intent.getSerializableExtra("status");
            selectedReason = (PopReasonOption) intent.getSerializableExtra("reason");
            selectedProblem = (PopReasonOption) intent.getSerializableExtra("problem");
            selectedPickError = (PopReasonOption) intent.getSerializableExtra("pick_error");
        }
        // Question value 1 replays the first button and 2 the second. Either click replaces
        // selectedQuestion with the list entry at index 0 or 1, when the list is long enough.
        if (selectedQuestion != null) {
            if (selectedQuestion.getValue() == 1) {
                questionFirstView.performClick();
            } else if (selectedQuestion.getValue() == 2) {
                questionSecondView.performClick();
            }
        }
        // Status value 300 selects the first status button and 301 the second; any other value is
        // kept but shows no button as selected.
        if (selectedStatus != null) {
            if (selectedStatus.getValue() == 300) {
                statusFirstView.performClick();
            } else if (selectedStatus.getValue() == 301) {
                statusSecondView.performClick();
            }
        }
        // Reasons are not re-chosen here, so only their text is restored; the pick-error row was
        // already set by the question replay above.
        if (selectedReason != null) {
            NullSafeOps.safeSetText(returnReasonText, selectedReason.getDesc());
            returnReasonText.setTextColor(0xFF151516);
        }
        if (selectedProblem != null) {
            NullSafeOps.safeSetText(problemReasonText, selectedProblem.getDesc());
            problemReasonText.setTextColor(0xFF151516);
        }
        // Pick-error value 1 replays the first button and 2 the second.
        if (null != selectedPickError) {
            if (selectedPickError.getValue() == 1) {
                pickErrorFirstView.performClick();
            } else if (selectedPickError.getValue() == 2) {
                pickErrorSecondView.performClick();
            }
        }
        // Needed because a replay can be skipped entirely, for example when no question was passed
        // in the intent.
        updateSubmitState();
    }
}
