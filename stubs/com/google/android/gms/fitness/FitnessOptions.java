// Stand-in for Google Fit's options (play-services-fitness, not served): the data types an app asks to read, as the
// OAuth scopes Google Sign-In grants.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;

    private final List<Scope> scopes;

    private FitnessOptions(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The scope that reading a data type needs. */
    static Scope scopeOf(DataType type, int access) {
        // The access argument is ignored, so this always gives a read scope; the real
        // FitnessOptions gives a write scope when write access is asked for.
        String area = type == DataType.TYPE_DISTANCE_DELTA ? "location" : "activity";
        return new Scope("https://www.googleapis.com/auth/fitness." + area + ".read");
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(scopes);
    }

    public static class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder addDataType(DataType dataType, int access) {
            Scope scope = scopeOf(dataType, access);
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
