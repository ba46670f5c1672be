

# ---- run entry: python <file> <functionName> <params> ----
# The params argument is the JSON text of the params object, itself JSON-encoded once more.
if __name__ == "__main__":
    import sys as _zy_sys
    import json as _zy_json

    _zy_params = _zy_json.loads(_zy_sys.argv[2]) if len(_zy_sys.argv) > 2 else {}
    if isinstance(_zy_params, str):
        _zy_params = _zy_json.loads(_zy_params)
    try:
        _zy_data = globals()[_zy_sys.argv[1]](**(_zy_params or {}))
        if not isinstance(_zy_data, str):
            _zy_data = _zy_json.dumps(_zy_data, ensure_ascii=False, default=str)
        _zy_result = {"code": 0, "data": _zy_data, "msg": "success"}
    except Exception as _zy_e:
        _zy_result = {"code": -1, "data": None, "msg": "%s: %s" % (type(_zy_e).__name__, _zy_e)}
    _zy_sys.stdout.flush()
    print("\n[ZY-PY-RESULT]" + _zy_json.dumps(_zy_result))
