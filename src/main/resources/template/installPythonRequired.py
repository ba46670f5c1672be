# Installs the packages imported by the given python file that are not installed yet.
# usage: python installPythonRequired.py <code file>
import ast
import importlib.util
import subprocess
import sys

with open(sys.argv[1], encoding="utf-8") as f:
    tree = ast.parse(f.read())

names = set()
for node in ast.walk(tree):
    if isinstance(node, ast.Import):
        names.update(alias.name.split(".")[0] for alias in node.names)
    elif isinstance(node, ast.ImportFrom) and node.module and node.level == 0:
        names.add(node.module.split(".")[0])

missing = sorted(name for name in names if importlib.util.find_spec(name) is None)
if not missing:
    print("All required packages are installed.")
    sys.exit(0)

print("Installing: " + " ".join(missing))
# pip warnings go to stdout; only a failed install is reported on stderr
result = subprocess.run([sys.executable, "-m", "pip", "install"] + missing,
                        stdout=subprocess.PIPE, stderr=subprocess.STDOUT, universal_newlines=True)
print(result.stdout)
if result.returncode != 0:
    sys.stderr.write("pip install failed: " + " ".join(missing) + "\n")
    sys.exit(result.returncode)
