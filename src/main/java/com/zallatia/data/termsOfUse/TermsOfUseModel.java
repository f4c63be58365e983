/*
 * Terms of use content as a list of modules, each holding copy text.
 */
package com.zallatia.data.termsOfUse;

import java.util.ArrayList;

public class TermsOfUseModel {
    public ArrayList<ModuleModel> modules;

    public static class ModuleModel{
        public String copy;
    }
}
