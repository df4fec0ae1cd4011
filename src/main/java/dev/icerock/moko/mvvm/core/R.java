package dev.icerock.moko.mvvm.core;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int view_tree_lifecycle_owner = 2131296489;
        public static int view_tree_view_model_store_owner = 2131296492;
    }
}
