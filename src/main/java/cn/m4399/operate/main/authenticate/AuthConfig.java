package cn.m4399.operate.main.authenticate;

/**
 * Server response. firstStep and secondStep only drive button labels and visibility; the
 * StepGroups supply the steps.
 */
class AuthConfig {

    String appId;
    String title;
    String tip;
    BaseStepGroup firstStep;
    BaseStepGroup secondStep;

    StepGroup firstStepGroup;
    StepGroup secondStepGroup;

    int dialogType;
    int status;

    /**
     * A first step means the skip button is shown and the dialog is cancelable.
     */
    boolean hasFirstStep() {
        return firstStep != null;
    }

    static class BaseStepGroup {
        String name;
    }

    static class StepGroup extends BaseStepGroup {
        StepInfo first;
        StepInfo second;

        /**
         * A group is valid when it has a step to run. An auditing group only names its button, so
         * a 54 from it starts the flow again.
         */
        boolean isValid() {
            return first != null && first.type != null;
        }
    }

    static class StepInfo {
        String type;
        String data;
    }
}
