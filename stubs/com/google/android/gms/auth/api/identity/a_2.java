// Stand-in for an internal class of Google Play services (the authorization request builder), under
// the name GoogleAuth uses.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class a_2 {
    public List<Scope> a;
    public String b;
    public boolean c;
    public boolean d;
    public Account e;
    public String f;
    public boolean g;
    public Bundle h;
    public boolean i;
    public int j;
}
